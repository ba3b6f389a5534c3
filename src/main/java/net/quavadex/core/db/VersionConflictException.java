/*
 * Unchecked exception with a fixed message that explains how to force an update when a data
 * version conflict occurs.
 */
package net.quavadex.core.db;

public class VersionConflictException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public VersionConflictException() {
		super(
				"Data version has conflict. If you want to force update this data please set the 'true' value to the field which is annotated by @IgnoreVersionConflict.");
	}
}
