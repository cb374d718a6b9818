/*
 * Checked exception that MustacheCompiler throws when no template file exists at the given path;
 * it carries a message, a cause, or both.
 */
package com.belrarix.newsApp.domain.compiler;

public class TemplateNotFoundException extends Exception {

	public TemplateNotFoundException(String detailMessage) {
		super(detailMessage);
	}
	
	public TemplateNotFoundException(String detailMessage, Throwable throwable){
		super(detailMessage, throwable);
	}
	
	public TemplateNotFoundException(Throwable throwable){
		super(throwable);
	}
}
