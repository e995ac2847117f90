/**
 * Calls outer.lstbProtokollanfordern3 with outer.pin as read at run time, printing any exception's
 * stack trace rather than rethrowing it.
 */
class JLohnProtokollanfordern3 implements Runnable {
	final JLohn outer;
	
	JLohnProtokollanfordern3(final JLohn outer) {
		this.outer = outer;
	}
	
	@Override
	public void run() {
		try {
			outer.lstbProtokollanfordern3(outer.pin);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
