/*
 * Hands the file's bytes to the peer's receiveFile in one call, then posts to the listener on the
 * main looper one 100% progress step on success, and completion.
 */
package com.samsung.android.sdk.accessoryfiletransfer;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the Samsung Accessory SDK's file transfer (a device link, not served): hands a file to the peer
 * and reports the transfer to the listener on the main looper.
 */
public class SAFileTransfer {

	public interface EventListener {
		void onProgressChanged(int transactionId, int progress);

		void onTransferCompleted(int transactionId, String fileName, int errorCode);

		void onTransferRequested(int transactionId, String fileName);

		void onCancelAllCompleted(int errorCode);
	}

	private static final int ERROR_NONE = 0;
	private static final int ERROR_TRANSACTION_NOT_FOUND = 2;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final EventListener listener;
	private int transactions;
	private boolean closed;

	public SAFileTransfer(SAAgent agent, EventListener listener) {
		this.listener = listener;
	}

	public int send(SAPeerAgent peer, String path) {
		if (closed) {
			throw new IllegalStateException("closed");
		}
		int id = ++transactions;
		File file = new File(path);
		int error = ERROR_NONE;
		try {
			peer.receiveFile(file.getName(), Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			error = ERROR_TRANSACTION_NOT_FOUND;
		}
		int result = error;
		main.post(() -> {
			if (result == ERROR_NONE) {
				listener.onProgressChanged(id, 100);
			}
			listener.onTransferCompleted(id, path, result);
		});
		return id;
	}

	public void cancelAll() {
		main.post(() -> listener.onCancelAllCompleted(ERROR_NONE));
	}

	public void close() {
		closed = true;
	}
}
