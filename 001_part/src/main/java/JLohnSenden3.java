/**
 * Calls outer.lstbSenden3 with outer.pin as read at run time, printing any exception's stack trace
 * rather than rethrowing it.
 */
class JLohnSenden3 implements Runnable {
	final JLohn outer;

	JLohnSenden3(final JLohn outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		try {
			outer.lstbSenden3(outer.pin);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
