/*
 * Exception carrying an HTTP status code and a status phrase alongside its detail message.
 */
package zenvizo.clisante.httpd;

public class HttpException extends Exception {
	
	int code;
	String httpMessage;
	
	public HttpException(int code,String errorCode,String message) {
		super(message);
		this.code = code;
		// The errorCode argument becomes the status phrase from getHttpMessage, kept apart from
		// getMessage.
		this.httpMessage = errorCode;
	}
	
	public HttpException(Throwable cause) {
		super(cause);
		// A bare cause always maps to status 500; getMessage comes from the cause, not from this
		// phrase.
		this.code = 500;
		this.httpMessage = "Server error";
	}

	public HttpException(int code,String errorCode,String message,Throwable cause) {
		super(message,cause);
		this.code = code;
		this.httpMessage = errorCode;
	}
	
	public int getHttpCode() {
		return code;
	}
	
	public String getHttpMessage() {
		return httpMessage;
	}
}
