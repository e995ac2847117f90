package de.norrivia.eric.wrapper.exception;

import de.norrivia.eric.wrapper.ValidationError;

import java.util.List;

/**
 * Diese Ausnahmebedingung tritt auf, wenn ERiC die Validierung der Nutzdaten nicht bestanden hat.
 *
 */
public class ValidationException extends EricException {

	private static final long serialVersionUID = 2451630325484885296L;
	private final List<ValidationError> validationErrors;

	public ValidationException(int rc, String errorMessage, List<ValidationError> validationErrors) {
		super(rc, errorMessage);
		// Stored without copying; a null list makes toString throw NullPointerException.
		this.validationErrors = validationErrors;
	}

	/**
	 * Ermittelt die bei der Validierung ermittelten Probleme der Nutzdaten in einer Liste.
	 *
	 * @return Eine Liste von {@link ValidationError}s.
	 */
	public List<ValidationError> getValidationErros() {
		return validationErrors;
	}

	@Override
	public String toString() {
		// 58 is only the initial capacity.
		StringBuilder sb = new StringBuilder(58);
		final String lineSeparator = System.getProperty("line.separator");

		sb.append("Validierungsfehler sind aufgetreten: " + lineSeparator);
		// Errors are numbered from 1, so the third prints as "3. Validierungsfehler:"; an empty
		// list leaves only the heading.
		int validationErrosCount = 0;

		for (ValidationError error : validationErrors) {
			sb.append(validationErrosCount + 1).append(". Validierungsfehler: ").append(lineSeparator)
					.append(error.toString());
			validationErrosCount++;
		}
		return sb.toString();
	}
}
