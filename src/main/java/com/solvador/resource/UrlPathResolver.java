/*
 * Resolves a relative URL path against an absolute URL by splitting both on slashes, dropping the
 * base file name, popping a directory for each "..", pushing other segments, and joining the rest
 * under the base scheme.
 */
package com.solvador.resource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingQueue;

public final class UrlPathResolver {

	private static Stack<String> toStack(String path) {
		Stack<String> stack = new Stack<String>();
		splitInto(stack, path);
		return stack;
	}

	private static Queue<String> toQueue(String path) {
		Queue<String> queue = new LinkedBlockingQueue<String>();
		splitInto(queue, path);
		return queue;
	}

	/**
	 * Each slash ends a segment, so "/a/b" gives "", "a", "b".
	 */
	private static void splitInto(Collection<String> dest, String path) {
		int pathIndex = path.indexOf('/');
		while (pathIndex != -1) {
			dest.add(path.substring(0, pathIndex));
			path = path.substring(pathIndex + 1);
			pathIndex = path.indexOf('/');
		}

		dest.add(path);
	}

	private static String resolve(String abolutePath, String relativePath) throws URISyntaxException {
		URI u1 = new URI(abolutePath);

		String scheme = u1.getScheme() + "://";
		String path = u1.getAuthority() != null ? u1.getAuthority() + '/' + u1.getPath() : u1.getPath();

		URI u2 = new URI(relativePath);
		boolean relative = (u2.getScheme() == null || u2.getScheme().length() <= 0);

		String l2 = u2.getPath();

		if (relative) {
			// Plain and slash-led paths become "./"-relative, so "/d.js" resolves like "d.js".
			if (!l2.startsWith("../") && !l2.startsWith("./")) {
				l2 = l2.startsWith("/") ? '.' + l2 : ("./" + l2);
			}

			Queue<String> l2List = toQueue(l2);
			Stack<String> l1List = toStack(path);
			l1List.pop(); // removes file name.

			while (!l2List.isEmpty()) {
				String t = l2List.poll();
				// More ".." segments than directories empty the stack, and the next pop throws
				// EmptyStackException.
				if (t.equals("..")) {
					l1List.pop();
				} else if (!t.equals(".")) {
					l1List.push(t);
				}
			}

			String b = "";
			while (!l1List.isEmpty()) {
				String v = l1List.pop();
				b = (l1List.size() == 1 ? "" : "/") + v + b;
			}

			return scheme + b;
		}

		// A second argument with a scheme yields only its path.
		return l2;
	}
}
