/*
 * Stand-in for the FAM Java binding's connection (see FAM.java). Each monitor request watches a
 * folder with java.nio.file.WatchService; a file request watches its folder and keeps the events
 * of that file alone.
 */
package com.arosii.io.fam;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FAMConnection {
	public static class Request {
		private final int id;
		private final String filename;

		Request(int id, String filename) {
			this.id = id;
			this.filename = filename;
		}

		public int requestID() {
			return id;
		}
	}

	private final String appName;
	private final WatchService watcher;
	private final Map<WatchKey, List<Request>> requestsByKey = new HashMap<WatchKey, List<Request>>();
	private final LinkedList<FAMEvent> pending = new LinkedList<FAMEvent>();
	private int nextID = 1;

	FAMConnection(String appName) {
		this.appName = appName;
		try {
			watcher = FileSystems.getDefault().newWatchService();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Request monitorDirectory(String path) {
		return monitor(Paths.get(path), null);
	}

	public Request monitorFile(String path) {
		Path file = Paths.get(path).toAbsolutePath();
		return monitor(file.getParent(), file.getFileName().toString());
	}

	/**
	 * Requests here report only later changes, unlike FAM, which first reports what already exists
	 * as Exists events and then sends EndExists.
	 */
	private synchronized Request monitor(Path dir, String filename) {
		try {
			WatchKey key = dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
			Request request = new Request(nextID++, filename);
			requestsByKey.computeIfAbsent(key, k -> new ArrayList<Request>()).add(request);
			return request;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Blocks until a watched file is created, changed or deleted.
	 */
	public FAMEvent nextEvent() {
		while (pending.isEmpty()) {
			WatchKey key;
			try {
				key = watcher.take();
			} catch (InterruptedException e) {
				throw new IllegalStateException("Interrupted waiting for a FAM event", e);
			}
			List<Request> requests;
			synchronized (this) {
				requests = new ArrayList<Request>(requestsByKey.get(key));
			}
			for (WatchEvent<?> event : key.pollEvents()) {
				if (event.kind() == StandardWatchEventKinds.OVERFLOW)
					continue;
				String name = event.context().toString();
				int code = event.kind() == StandardWatchEventKinds.ENTRY_CREATE ? FAM.Created
						: event.kind() == StandardWatchEventKinds.ENTRY_DELETE ? FAM.Deleted : FAM.Changed;
				for (Request request : requests) {
					if (request.filename == null || request.filename.equals(name))
						pending.add(new FAMEvent(code, request.id, name, appName));
				}
			}
			key.reset();
		}
		return pending.removeFirst();
	}
}
