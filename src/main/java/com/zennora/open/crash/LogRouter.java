package com.zennora.open.crash;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public final class LogRouter {

	private static final LogTree[] emptyTrees = new LogTree[0];
	private static final List<LogTree> treeList = new ArrayList<LogTree>();
	static volatile LogTree[] trees = emptyTrees;
	private static final LogTree broadcastTree = new LogTree() {

		@Override
		protected void log(int priority, String tag, String message,
				Throwable t) {
			throw new AssertionError("Missing override for log method.");
		}

		@Override
		public void verbose(String message, Object... args) {
			LogTree[] logs = trees;
			for (LogTree tree : logs) {
				tree.verbose(message, args);
			}
		}
		
		@Override
		public void error(Throwable t) {
			LogTree[] logs = trees;
			for (LogTree tree : logs) {
				tree.error(t);
			}
		}
			
		@Override
		public void error(Throwable t, String message, Object... args) {
			LogTree[] logs = trees;
			for (LogTree tree : logs) {
				tree.error(t, message, args);
			}
		}
		
		
		@Override
		public void info(String message, Object... args) {
			LogTree[] logs = trees;
			for (LogTree tree : logs) {
				tree.info(message, args);
			}
		}
		
		@Override
		public void wtf(String message, Object... args) {
			LogTree[] logs = trees;
			for (LogTree tree : logs) {
				tree.wtf(message, args);
			}
		}

	};
	/** Adds a tree that every later message reaches. */
	public static void plant(LogTree tree) {
		synchronized (treeList) {
			treeList.add(tree);
			trees = treeList.toArray(new LogTree[treeList.size()]);
		}
	}

	/** Removes every planted tree. */
	public static void uprootAll() {
		synchronized (treeList) {
			treeList.clear();
			trees = emptyTrees;
		}
	}

	public static void verbose(String message, Object... args) {
		broadcastTree.verbose(message, args);
	}
	
	public static void error(Throwable t) {
		broadcastTree.error(t);
	}
		
	public static void error(Throwable t, String message, Object... args) {
		broadcastTree.error(t, message, args);
	}
	
	public static void info(String message, Object... args) {
		broadcastTree.info(message, args);
	}
	
	public static void wtf(String message, Object... args) {
		broadcastTree.wtf(message, args);
	}
	
	
	
	public static abstract class LogTree {
		final ThreadLocal<String> explicitTag = new ThreadLocal<String>();

		private void prepareAndLog(int priority, Throwable t, String message,
				Object... args) {
			String tag = popTag();
			if (!isLoggable(tag, priority)) {
				return;
			}

			// Consume tag even when message is not loggable so that next message
			// is correctly tagged.
  

			if (message != null && message.length() == 0) {
				message = null;
			}
			if (message == null) {
				if (t == null) {
					return; // Swallow message if it's null and there's no
							// throwable.

				}

				message = stackTraceToString(t);
			} else {
				if (args.length > 0) {
					message = formatMessage(message, args);
				}
				if (t != null) {
					message += "\n" + stackTraceToString(t);
				}
			}

			log(priority, tag, message, t);
		}
		
		private String stackTraceToString(Throwable t) {
			StringWriter sw = new StringWriter(256);
			PrintWriter pw = new PrintWriter(sw, false);
			t.printStackTrace(pw);
			pw.flush();
			return sw.toString();
		}

		public String popTag() {
			String tag = explicitTag.get();
			if (tag != null) {
				explicitTag.remove();
			}
			return tag;
		}

		/** Write a log message to its destination. Called for all level-specific
		  * methods by default.
		  *
		  * @param priority Log level. See {@link android.util.Log} for constants.
		  * @param tag Explicit tag. May be {@code null}.
		  * @param message Formatted log message. May be {@code null}, but then {@code t} will not be.
		  * @param t Accompanying exceptions. May be {@code null}, but then {@code message} will not be.
		  */
		protected abstract void log(int priority, String tag, String message,
				Throwable t);

		/**
		 * Log a verbose message with optional format args.
		 */
		public void verbose(String message, Object... args) {
			prepareAndLog(Log.VERBOSE, null, message, args);
		}
		
		/** Log an exception at {@link android.util.Log#ERROR} level. */
		public void error(Throwable t) {
			prepareAndLog(Log.ERROR, t, null, new Object[0]);
		}

		/** Log a message and exception at {@link android.util.Log#ERROR} level. */
		public void error(Throwable t, String message, Object... args) {
			prepareAndLog(Log.ERROR, t, message, args);
		}

		/**
		 * Return whether a message at {@code priority} or {@code tag} should be
		 * logged.
		 * 
		 * @deprecated Use {@link #isLoggable(String, int)} with a non-
		 *             {@code null} tag.
		 */
		@Deprecated
		protected boolean isLoggable(int priority) {
			return true;
		}

		/**
		 * Return whether a message at {@code priority} or {@code tag} should be
		 * logged. Delegates to {@link #isLoggable(int)} by default.
		 */
		protected boolean isLoggable(String tag, int priority) {
			return isLoggable(priority);
		}

		
		/**
		 * Log an info message with optional format args.
		 */
		public void info(String message, Object... args) {
			prepareAndLog(Log.INFO, null, message, args);
		}
		
		/**
		 * Log an assert message with optional format args.
		 */
		public void wtf(String message, Object... args) {
			prepareAndLog(Log.ASSERT, null, message, args);
		}


		/**
		 * Formats a log message with optional arguments.
		 */
		protected String formatMessage(String message, Object[] args) {
			return String.format(message, args);
		}
		
	}
	
}
