/*
 * Holds a numeric error code with a message and detail text.
 */
package jp.co.telteno.kakooyo.model;

public class ErrorInfo {
	public int errorCode;
	public String message;
	public String detail;
}
