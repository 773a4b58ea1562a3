/*
 * A serializable pair of a PopupCtrl.PopupType and a Serializable payload, both held in public
 * fields.
 */
package jp.co.telteno.kakooyo.popup;

public class PopupArgs implements java.io.Serializable
{
	public PopupCtrl.PopupType type;
	public java.io.Serializable data;
}
