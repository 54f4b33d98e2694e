package net.tallalin.billing3.util;

// The outcome of an in-app billing operation: a response code of the billing service or of IabHelper, and a message.
public class IabResult {
	private int _response;
	private String _message;

	public IabResult(int response, String message) {
		_response = response;
		_message = message;
	}

	public int getResponse() {
		return _response;
	}

	public boolean isSuccess() {
		return _response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + _message;
	}
}
