package com.lc.ibps.raqsoft.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import cn.hutool.core.io.FileUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 报表树与文件操作，经 service(...) 在临时 web 根目录上调用
 *
 */
public class RaqsoftServletTest {

	@Rule
	public TemporaryFolder webRoot = new TemporaryFolder();

	private ClassLoader original;

	private File reportFiles;

	@Before
	public void setUp() throws Exception {
		// FileUtil.getWebRoot() 为上下文类加载器资源 "" 之上两级
		File classes = webRoot.newFolder("WEB-INF", "classes");
		reportFiles = webRoot.newFolder("WEB-INF", "reportFiles");
		original = Thread.currentThread().getContextClassLoader();
		// A null parent keeps the test classpath from answering resource "", so the web root
		// resolves to this temporary folder.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { classes.toURI().toURL() }, null));
	}

	@After
	public void tearDown() {
		// Restores the loader so later tests on this thread don't resolve the web root to a
		// deleted folder.
		Thread.currentThread().setContextClassLoader(original);
	}

	private String call(HttpServlet servlet, String method, String... params) throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getMethod()).thenReturn(method);
		// Parameters come as name, value pairs; an odd count throws, and any unstubbed name reads
		// as null.
		for (int i = 0; i < params.length; i += 2) {
			when(request.getParameter(params[i])).thenReturn(params[i + 1]);
		}
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter out = new StringWriter();
		when(response.getWriter()).thenReturn(new PrintWriter(out, true));
		servlet.service(request, response);
		return out.toString();
	}

	private void refused(String message, String... params) throws Exception {
		try {
			call(new RaqsoftOperateFileServlet(), "POST", params);
			fail("应抛出 ServletException");
		} catch (ServletException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void displayTreeListsDirectoriesAndReports() throws Exception {
		FileUtil.touch(new File(reportFiles, "sales/q1.rpx"));
		FileUtil.touch(new File(reportFiles, "sales/notes.txt"));

		JSONArray tree = JSONUtil.parseArray(call(new RaqsoftDisplayReportTreeServlet(), "GET"));

		// notes.txt is not listed, so the tree holds only the root, the directory and the .rpx
		// file, in pre-order.
		assertEquals(3, tree.size());
		JSONObject root = tree.getJSONObject(0), sales = tree.getJSONObject(1), q1 = tree.getJSONObject(2);
		assertEquals("0", root.getStr("id"));
		assertEquals("报表中心", root.getStr("name"));
		assertEquals("0", sales.getStr("parentId"));
		assertEquals("/sales", sales.getStr("path"));
		// Directories carry no type, so the key is absent from the JSON.
		assertFalse(sales.containsKey("type"));
		assertEquals(sales.getStr("id"), q1.getStr("parentId"));
		// The name drops the .rpx extension while the path keeps it.
		assertEquals("q1", q1.getStr("name"));
		assertEquals("/sales/q1.rpx", q1.getStr("path"));
		assertEquals("file", q1.getStr("type"));
	}

	@Test
	public void addMakesDirectory() throws Exception {
		new File(reportFiles, "sales").mkdir();
		call(new RaqsoftOperateFileServlet(), "POST", "operateType", "add", "reportPath", "/sales", "name", "q2");
		assertTrue(new File(reportFiles, "sales/q2").isDirectory());
	}

	@Test
	public void removeDeletesReportAndEmptyDirectory() throws Exception {
		File report = FileUtil.touch(new File(reportFiles, "sales/q1.rpx"));
		call(new RaqsoftOperateFileServlet(), "POST", "operateType", "remove", "reportPath", "/sales/q1.rpx");
		assertFalse(report.exists());
		call(new RaqsoftOperateFileServlet(), "POST", "operateType", "remove", "reportPath", "/sales");
		assertFalse(report.getParentFile().exists());
	}

	@Test
	public void refusesBadCalls() throws Exception {
		File report = FileUtil.touch(new File(reportFiles, "sales/q1.rpx"));
		refused("目录名称不能为空！", "operateType", "add", "reportPath", "/sales", "name", " ");
		refused("无效路径！", "operateType", "add", "reportPath", "/..", "name", "x");
		// From /sales, "../../x" would land in WEB-INF/x, which the final assertion checks was
		// never made.
		refused("无效路径！", "operateType", "add", "reportPath", "/sales", "name", "../../x");
		// A non-empty directory is refused, and the report inside it survives.
		refused("只能删除空目录，请先删除文件！", "operateType", "remove", "reportPath", "/sales");
		assertTrue(report.exists());
		assertFalse(new File(webRoot.getRoot(), "WEB-INF/x").exists());
	}
}
