package com.ralnoro.ci.services.common.report.render;

/**
 * The localized texts a report uses: the word for "page", the page-X-of-Y pattern ({0} is the
 * page, {1} the total), the title of the table of contents and the heading of its section column.
 */
public class LocalizedProperties {
	private String _page;
	private String _pageXofY;
	private String _tableOfContents;
	private String _reportSection;

	/**
	 * All four are Strings, so swapping arguments compiles. The order is: page word, page-X-of-Y
	 * pattern, contents title, section heading.
	 */
	public LocalizedProperties(String page, String pageXofY, String tableOfContents, String reportSection) {
		_page = page;
		_pageXofY = pageXofY;
		_tableOfContents = tableOfContents;
		_reportSection = reportSection;
	}

	public String getPage() {
		return _page;
	}

	public String getPageXofY() {
		return _pageXofY;
	}

	public String getTableOfContents() {
		return _tableOfContents;
	}

	public String getReportSection() {
		return _reportSection;
	}
}
