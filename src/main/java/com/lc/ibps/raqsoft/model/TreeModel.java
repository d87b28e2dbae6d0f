package com.lc.ibps.raqsoft.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 树节点
 *
 */
public class TreeModel {

	private String id;

	private String parentId;

	private String name;

	// 报表路径
	private String path;

	// 节点类型(file 为报表)
	private String type;

	private List<TreeModel> children = new ArrayList<TreeModel>();

	public TreeModel(String id, String name) {
		this(id, name, null);
	}

	public TreeModel(String id, String name, String path) {
		this(id, name, path, null);
	}

	public TreeModel(String id, String name, String path, String type) {
		this.id = id;
		this.name = name;
		this.path = path;
		this.type = type;
	}

	/**
	 * 增加子节点
	 * @param child 子节点
	 */
	public void addChild(TreeModel child) {
		// Only place parentId is set, so a node never added as a child, such as the root, keeps it
		// null.
		child.parentId = this.id;
		this.children.add(child);
	}

	/**
	 * 本节点及其全部子孙节点(深度优先)
	 */
	public List<TreeModel> list() {
		List<TreeModel> list = new ArrayList<TreeModel>();
		// Pre-order: each node precedes its descendants, so the first element is always this node.
		list.add(this);
		for (TreeModel child : children) {
			list.addAll(child.list());
		}
		return list;
	}

	public String getId() {
		return id;
	}

	public String getParentId() {
		return parentId;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getType() {
		return type;
	}
}
