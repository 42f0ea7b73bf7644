/*
 * Wraps a fixed outcome as an operation: startWithDelegate reports the stored status to the
 * delegate at once, on the caller's thread, and requestCancel does nothing since nothing runs.
 */
package com.brisalio.share;

/**
 * An operation that has already ended: starting it reports its status at once.
 */
public class ShareOperationStatus implements IShareOperation {

	private final Type type;
	private final Status status;
	private final String description;

	public ShareOperationStatus(Type type, Status status) {
		// Without a description, getResultDescription answers null.
		this(type, status, null);
	}

	public ShareOperationStatus(Type type, Status status, String description) {
		this.type = type;
		this.status = status;
		this.description = description;
	}

	@Override
	public void startWithDelegate(Delegate delegate) {
		delegate.onShareOperationComplete(this, status);
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public String getResultDescription() {
		return description;
	}

	@Override
	public void requestCancel() {
	}
}
