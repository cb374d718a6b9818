/*
 * Renders the template at a path with a data map into a string.
 */
package com.belrarix.newsApp.domain.compiler;

import java.util.Map;

public interface HtmlCompiler {

	public String compile(String templatePath, Map<String, Object> data) throws TemplateNotFoundException;
}
