/*
 * Holds the locale, localized label text, table-of-contents list and cover-page flag handed to
 * renderer constructors. Label getters read through to the LocalizedProperties object, which each
 * constructor either stores or builds. The two constructors that take a contents list turn the
 * contents flag on, while the page-format constructor turns both flags off and leaves the contents
 * list null.
 */
package com.ralnoro.ci.services.common.report.render;

import java.util.List;
import java.util.Locale;

public class RendererProperties {
	private LocalizedProperties _localizedProperties;
	private boolean _includeTableOfContents;
	private List<String> _tableOfContents;
	private Locale _locale;
	private boolean _includeCoverPage;

	public RendererProperties(Locale locale, LocalizedProperties localizedProperties, List<String> tableOfContents,
			boolean includeCoverPage) {
		_locale = locale;
		_localizedProperties = localizedProperties;
		_includeTableOfContents = true;
		_tableOfContents = tableOfContents;
		_includeCoverPage = includeCoverPage;
	}

	/**
	 * Deprecated. New code should use the constructor taking a LocalizedProperties object.
	 */
	@Deprecated
	public RendererProperties(Locale locale, String pageText, String ofText, String tocText,
			String reportSectionText, List<String> tableOfContents, boolean includeCoverPage) {
		_locale = locale;
		// The page format is assembled from the separate words, e.g. pageText "Page" and ofText
		// "of" give "Page {0} of {1}", keeping both placeholders.
		_localizedProperties = new LocalizedProperties(pageText, pageText + " {0} " + ofText + " {1}", tocText,
				reportSectionText);
		_includeTableOfContents = true;
		_tableOfContents = tableOfContents;
		_includeCoverPage = includeCoverPage;
	}

	public RendererProperties(Locale locale, String pageXofY) {
		_locale = locale;
		// Only the page format is given; the page, contents and section labels are empty strings.
		_localizedProperties = new LocalizedProperties("", pageXofY, "", "");
		_includeTableOfContents = false;
		_includeCoverPage = false;
	}

	/**
	 * Reads the value from the LocalizedProperties.
	 * 
	 */
	public String getPageText() {
		return _localizedProperties.getPage();
	}

	public String getPageXofY() {
		return _localizedProperties.getPageXofY();
	}

	public String getTocText() {
		return _localizedProperties.getTableOfContents();
	}

	public String getReportSectionText() {
		return _localizedProperties.getReportSection();
	}

	public List<String> getTableOfContents() {
		return _tableOfContents;
	}

	public boolean getIncludeTableOfContents() {
		return _includeTableOfContents;
	}

	public boolean getIncludeCoverPage() {
		return _includeCoverPage;
	}

	public Locale getLocale() {
		return _locale;
	}

	public LocalizedProperties getLocalizedProperties() {
		return _localizedProperties;
	}

}
