package application;

/**
 * The result of checking a device chosen on the connection screen (its self test). A recording
 * or no choice is always valid.
 */
public class ConnectionVerification
{
	public enum Verification
	{
		/** The device passed, or no device was chosen. */
		PASS,
		/** The self test reported a failure. */
		FAIL,
		/** The self test failed again after the user already chose to connect to it. */
		PAST_FAIL,
		/** The device did not answer. */
		TIMEOUT,
		/** QIS could not be reached or refused the command. */
		CONNECTION_ERROR
	}

	private final Verification verification;
	private final String errorMessage;

	public ConnectionVerification(Verification verification, String errorMessage)
	{
		this.verification = verification;
		this.errorMessage = errorMessage;
	}

	public static ConnectionVerification valid()
	{
		return new ConnectionVerification(Verification.PASS, "");
	}

	public boolean isValid()
	{
		return verification == Verification.PASS;
	}

	public Verification getVerification()
	{
		return verification;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}
}
