/*
 * Returns the Mustache-based HtmlCompiler, a new instance on every call.
 */
package com.belrarix.newsApp.domain.compiler;

public class HtmlCompilerFactory {
	

	public HtmlCompilerFactory(){
		
	}
	
	public static HtmlCompiler make() {
		return new MustacheCompiler();
	}

}
