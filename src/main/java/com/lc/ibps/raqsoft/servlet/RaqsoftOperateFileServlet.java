/*
 * Creates or deletes entries inside WEB-INF/reportFiles under the web root, as chosen by the
 * operateType parameter, for GET and POST alike. operate resolves reportPath against that folder
 * and rejects it unless it exists and lies within the folder. After that, add makes a subfolder
 * named by the name parameter, or remove deletes the target. Each failed check throws
 * ServletException, and success writes no response body.
 */
package com.lc.ibps.raqsoft.servlet;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 操作文件(目录)
 *
 */
public class RaqsoftOperateFileServlet extends HttpServlet {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	private static final long serialVersionUID = 5930345877247226002L;

	// 报表主目录
	private static final String MAIN_DIR = "reportFiles";

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		operate(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		operate(request, response);
	}

	private void operate(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		String operateType = request.getParameter("operateType");// 操作类型(add | remove)
		logger.debug("operateType => {}", operateType);

		String reportPath = request.getParameter("reportPath");// 报表路径
		logger.debug("reportPath => {}", reportPath);

		response.setContentType("text/html;charset=utf-8");

		// 获取企业资源根目录
		File webRoot = FileUtil.getWebRoot();
		File mainDir = FileUtil.file(webRoot.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + MAIN_DIR);
		// reportPath is appended with no separator, so it should start with "/", as in "/sales". A
		// missing parameter appends the text "null".
		File target = FileUtil.file(webRoot.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + MAIN_DIR + reportPath);

		// These checks run before either operation, so add and remove only act on an existing path
		// inside the report folder or on the folder itself.
		if (!target.exists() || !isInside(mainDir, target)) {
			throw new ServletException("无效路径！");
		}

		// Any other operateType, or none at all, passes the checks and changes nothing.
		if ("add".equals(operateType)) {
			String name = request.getParameter("name");// 目录名
			add(name, target);
		} else if ("remove".equals(operateType)) {
			remove(target);
		}
	}

	/**
	 * 增加 目录
	 * @param name 目录名称
	 * @param target 报表绝对路径
	 */
	private void add(String name, File target) throws ServletException {
		if (StrUtil.isBlank(name)) {
			logger.error("name不能为空！");
			throw new ServletException("目录名称不能为空！");
		}
		File newFile = FileUtil.file(target.getAbsolutePath() + File.separator + name);
		// The new path is checked again against target, because name may itself contain .. or
		// separators.
		if (!isInside(target, newFile)) {
			throw new ServletException("无效路径！");
		}
		// An entry that already has this name is left as it is, and no error is raised.
		if (!newFile.exists()) {
			newFile.mkdir();
		}
	}

	/**
	 * 删除 目录
	 * @param target 报表绝对路径
	 */
	private void remove(File target) throws ServletException {
		// A file is deleted whatever its content, but a directory is deleted only when listFiles
		// finds no entries in it.
		if ((target.isDirectory() && target.listFiles().length == 0) || target.isFile()) {
			target.delete();
		} else {
			logger.error("只能删除空目录，请先删除文件！");
			throw new ServletException("只能删除空目录，请先删除文件！");
		}
	}

	/**
	 * 判断文件是否位于基准目录之内(含基准目录本身)，防止通过 .. 越出目录
	 * @param base 基准目录
	 * @param file 待检查文件
	 */
	private boolean isInside(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Canonical paths resolve .. segments. For example, with base
			// /app/WEB-INF/reportFiles, the path reportFiles/../x resolves to /app/WEB-INF/x and
			// is rejected. Appending the separator also rejects a sibling folder such as
			// reportFiles2.
			return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			// A path whose canonical form cannot be resolved counts as outside the base.
			return false;
		}
	}

}
