package com.brisalio.share;

/**
 * A provider whose posts have a length limit, shown as a running count beside the text.
 */
public interface ICharacterCountingShareProvider extends IShareProvider {

	int getCharacterLimit();
	int getCharacterCount(String text, boolean withImage);
}
