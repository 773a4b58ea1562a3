/*
 * A single callback, onChoice, that receives a ChoiceItem.
 */
package jp.co.telteno.kakooyo.popup;

public interface ChoiceListener
{
	void onChoice(ChoiceItem choiceItem);
}
