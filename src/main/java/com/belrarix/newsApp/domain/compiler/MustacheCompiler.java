package com.belrarix.newsApp.domain.compiler;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;
import com.belrarix.newsApp.utils.IOUtils;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

public class MustacheCompiler implements HtmlCompiler {

	/**
	 * One factory per compiler. DefaultMustacheFactory keeps the templates it has compiled, so
	 * reusing this compiler avoids compiling the same path again. Its root is "/" (a device's working
	 * directory), as the factory refuses absolute template paths that lie outside its root.
	 */
	MustacheFactory mustacheFactory = new DefaultMustacheFactory(new File("/"));

	@Override
	public String compile(String templatePath, Map<String, Object> data) throws TemplateNotFoundException {

		// Throws before anything is rendered if the template is missing.
		Mustache mustache = makeTemplate(templatePath);

		// All output is buffered in memory and returned as a single string.
		Writer writer = new StringWriter();
		mustache.execute(writer, data);

		return writer.toString();
	}

	/**
	 * The existence check comes first, so a missing file surfaces as the checked
	 * TemplateNotFoundException rather than as an error from the Mustache library.
	 */
	private Mustache makeTemplate(String templatePath) throws TemplateNotFoundException {

		//Check if file exists
		if (!IOUtils.existFile(templatePath)) {
			throw new TemplateNotFoundException("No existe la plantilla " + templatePath);
		}

		return mustacheFactory.compile(templatePath);
	}
}
