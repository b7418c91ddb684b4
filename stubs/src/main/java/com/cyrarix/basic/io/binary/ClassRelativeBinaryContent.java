/*
 * Stand-in for the host framework's content of a class-path resource next to a class.
 */
package com.cyrarix.basic.io.binary;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import com.cyrarix.basic.io.BinaryContent;

/**
 * The resource of the given name relative to a class.
 */
public class ClassRelativeBinaryContent implements BinaryContent {

	private final Class<?> _scope;

	private final String _name;

	/** The resource of the given name in the package of the class. */
	public ClassRelativeBinaryContent(Class<?> scope, String name) {
		_scope = scope;
		_name = name;
	}

	@Override
	public InputStream getStream() throws IOException {
		InputStream in = _scope.getResourceAsStream(_name);
		if (in == null) {
			throw new FileNotFoundException("No resource " + _name + " next to " + _scope.getName());
		}
		return in;
	}

	@Override
	public String getName() {
		return _scope.getPackageName().replace('.', '/') + "/" + _name;
	}

	@Override
	public String toString() {
		return getName();
	}
}
