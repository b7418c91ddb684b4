/*
 * Part of the typed-configuration stand-in: finds the sub-interface that a list entry's tag names.
 */
package com.cyrarix.basic.config;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.cyrarix.basic.config.annotation.TagName;

/**
 * The {@link TagName}-annotated sub-interfaces of an entry type, looked up in the package of the
 * entry type (on the class path, in directories and jars).
 */
final class TagNames {

	private static final Map<Class<?>, Map<String, Class<?>>> TAGS = new ConcurrentHashMap<>();

	private TagNames() {
	}

	/** The sub-interface of the type whose {@link TagName} is the tag, or <code>null</code>. */
	static Class<?> find(Class<?> type, String tag) {
		return TAGS.computeIfAbsent(type, TagNames::scan).get(tag);
	}

	private static Map<String, Class<?>> scan(Class<?> type) {
		Map<String, Class<?>> result = new HashMap<>();
		String packagePath = type.getPackageName().replace('.', '/');
		for (String className : classNames(type.getClassLoader(), packagePath)) {
			try {
				Class<?> candidate = Class.forName(className, false, type.getClassLoader());
				TagName tagName = candidate.getAnnotation(TagName.class);
				if (tagName != null && candidate.isInterface() && type.isAssignableFrom(candidate)) {
					result.put(tagName.value(), candidate);
				}
			} catch (ClassNotFoundException | LinkageError ex) {
				// Not a candidate.
			}
		}
		return result;
	}

	private static List<String> classNames(ClassLoader loader, String packagePath) {
		List<String> result = new ArrayList<>();
		try {
			Enumeration<URL> roots = loader.getResources(packagePath);
			while (roots.hasMoreElements()) {
				URL root = roots.nextElement();
				if (root.getProtocol().equals("file")) {
					File[] files = new File(root.toURI()).listFiles();
					for (File file : files == null ? new File[0] : files) {
						if (file.getName().endsWith(".class")) {
							result.add(className(packagePath + "/" + file.getName()));
						}
					}
				} else if (root.getProtocol().equals("jar")) {
					JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
					for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
						String name = entries.nextElement().getName();
						if (name.startsWith(packagePath + "/") && name.endsWith(".class")
							&& name.indexOf('/', packagePath.length() + 1) < 0) {
							result.add(className(name));
						}
					}
				}
			}
		} catch (IOException | java.net.URISyntaxException ex) {
			// What was found so far.
		}
		return result;
	}

	private static String className(String path) {
		return path.substring(0, path.length() - ".class".length()).replace('/', '.');
	}
}
