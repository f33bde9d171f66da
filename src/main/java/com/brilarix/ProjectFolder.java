package com.brilarix;

/**
 * One saved state folder of the undo/redo stacks: the kind of edit (mode), its id and the folder
 * path, which ends in "/".
 */
public class ProjectFolder {
	private final int mode;
	private final int id;
	private final String path;

	/**
	 * All three fields are final, so a folder's mode, id and path never change.
	 */
	public ProjectFolder(int mode, int id, String path) {
		this.mode = mode;
		this.id = id;
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public int getId() {
		return id;
	}

	public int getMode() {
		return mode;
	}
}
