/*
 * Builds a JSON tree of the report folder WEB-INF/reportFiles under the web root and writes it to
 * the response, for GET and POST alike. displayTree creates the root node. The treeModels
 * overloads then walk the folder one level at a time. The list overload sends each directory to
 * the File overload, which adds a branch and recurses into that folder. It sends each other entry
 * to treeModel, which adds a leaf. Each node carries a slash-separated path relative to the report
 * folder.
 */
package com.lc.ibps.raqsoft.servlet;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.lc.ibps.raqsoft.model.TreeModel;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 报表树展示
 *
 */
public class RaqsoftDisplayReportTreeServlet extends HttpServlet {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	private static final long serialVersionUID = 5930345877247226002L;

	// 报表企业资源主目录
	private static final String MAIN_DIR = "reportFiles";

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		displayTree(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		displayTree(request, response);
	}

	private void displayTree(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/html; charset=utf-8");

		String reportPath = request.getParameter("reportPath");// 报表路径
		logger.debug("reportPath => {}", reportPath);

		String displayType = request.getParameter("displayType");// 显示类型
		logger.debug("displayType => {}", displayType);

		// 获取企业资源根目录
		File webRoot = FileUtil.getWebRoot();
		File reportDir = FileUtil.file(webRoot.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + MAIN_DIR); // 查询报表的根目录

		// The root id is the fixed "0", and every other node gets a fresh UUID, so only paths stay
		// the same between requests.
		TreeModel root = new TreeModel("0", "报表中心");

		treeModels(reportDir, root);

		// The whole tree is serialized from root.list() with indent 0 and sent with a text/html
		// content type.
		response.getWriter().print(JSONUtil.parse(root.list()).toJSONString(0));
	}

	/**
	 * Starts the walk with an empty parent path and keeps directories and names ending in .rpx,
	 * where the suffix match is case-sensitive.
	 */
	private void treeModels(File reportDir, TreeModel root) {
		final String suffix = ".rpx";
		List<File> files = FileUtil.loopFiles(reportDir, 1, new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory() || pathname.getName().endsWith(suffix);
			}
		});
		treeModels("", root, suffix, files);
	}

	private void treeModels(String parentPath, TreeModel parent, String suffix, List<File> files) {
		for (File file : files) {
			if (file.isDirectory()) {
				treeModels(parentPath, parent, suffix, file);
			} else {
				treeModel(parentPath, parent, suffix, file);
			}
		}
	}

	private void treeModels(String parentPath, TreeModel parent, String suffix, File file) {
		String fileName = file.getName();
		// For example, parentPath "" and folder sales give "/sales", and a file q1.rpx inside that
		// folder later gets "/sales/q1.rpx".
		String path = parentPath + "/" + fileName;
		TreeModel child = new TreeModel(IdUtil.fastUUID(), fileName, path);
		parent.addChild(child);

		// This uses the same depth-1 filter as the entry point but applies it to this folder, so
		// each recursive step descends one level.
		List<File> files = FileUtil.loopFiles(file, 1, new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory() || pathname.getName().endsWith(suffix);
			}
		});
		treeModels(path, child, suffix, files);
	}

	private void treeModel(String parentPath, TreeModel parent, String suffix, File file) {
		String fileName = file.getName();
		// The suffix is removed ignoring case for the label only, so q1.rpx shows as q1 while its
		// path keeps the full file name.
		fileName = StrUtil.removeSuffixIgnoreCase(fileName, suffix);
		String path = parentPath + "/" + file.getName();
		// The extra "file" argument marks leaves, since branch nodes are built without it.
		TreeModel child = new TreeModel(IdUtil.fastUUID(), fileName, path, "file");
		parent.addChild(child);
	}
}
