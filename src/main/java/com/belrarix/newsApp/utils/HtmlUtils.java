package com.belrarix.newsApp.utils;

import org.apache.commons.lang.StringEscapeUtils;

public class HtmlUtils {
	
	/**
	 * Extrae etiquetas en formato ASCII tipo &#quot;
	 * y entity names tipo &quot
	 * 
	 * @param contenido : cadena aextraer
	 * @return cadena limpia
	 */ 
 
	public static String removeASCIITags(String contenido)
	{
		// Convertimos tags HTML de tipo entidades ascii a sus caracteres	 
		final char CARACTER_INICIAL = '&';
		final char CARACTER_FINAL = ';';
		  
		String resultado;
		// Decodes numeric entities such as "&#65;" to 'A', and "&quot;" to a double quote. Other
		// named or hex entities are removed with no replacement.
		int inicio = contenido.indexOf(CARACTER_INICIAL);
		if (inicio >= 0)
		{
			int fin, inicioSegmento = 0;
			StringBuilder buffer = new StringBuilder();
	   
			while (inicio >= 0)
			{
				buffer.append(contenido.substring(inicioSegmento, inicio));
		   
				fin = contenido.indexOf(CARACTER_FINAL, inicio);
				// A ';' more than 10 characters after the '&' is not taken as the end of an
				// entity.
				if (fin >= 0 && fin <= inicio + 10)
				{	
					try
					{
						buffer.append((char) Integer.parseInt(contenido.substring(inicio + 2, fin)));
					}
					catch (NumberFormatException nfe)
					{
						if (contenido.substring(inicio + 1, fin).equalsIgnoreCase("quot"))
							buffer.append('\"');
					}
					// Scanning resumes after the ';', so the entity text itself is never copied.
					inicioSegmento = fin + 1;
					inicio = contenido.indexOf(CARACTER_INICIAL, inicioSegmento);
				}
				else
				{	
					// A lone '&' is kept: the next segment starts with it
					inicioSegmento = inicio;
					inicio = contenido.indexOf(CARACTER_INICIAL, inicio + 1);
				}  
			}
			buffer.append(contenido.substring(inicioSegmento));
		   
			resultado = buffer.toString();
		} else
			resultado = contenido; 
	 	
		return resultado;
	}	
	

	/**
	 *  Extrae tags de imagen img del string
	 * 
	 * @param html : cadena a tramitar
	 * @return cadena limpia
	 */ 

	public static String removeImgTags(String html)
	{
		// The non-greedy match ends each tag at its first '>'. '.' does not match a newline, so an
		// img tag spanning lines is left in place.
		final String PATROL = "<img.+?>";
		
		return html.replaceAll(PATROL, "");
	}


	/**
	 * Extrae tags HTML comunes del string.
	 * 
	 * @param html : cadena
	 * @return cadena limpia
	 */
	public static String removeHTMLTags(String html)
	{
		// (.|\n) lets a tag span lines, and the non-greedy match ends it at the first '>'.
		final String PATROL = "<(.|\n)*?>";
		
		return html.replaceAll(PATROL, ""); 
	}
	

	/**
	 *  Extrae tags HTML y reemplaza codigos XML por chars
	 * 
	 * @param html : cadena a tramitar
	 * @return cadena limpia
	 */
	public static String removeHTMLFromString(String html)
	{
		// Tags are stripped before unescaping, so an escaped "&lt;b&gt;" survives as the literal
		// text "<b>".
		return StringEscapeUtils.unescapeHtml(removeHTMLTags(html));
	}	 


 	/**
	 * Comprueba si hay tags de imagen y devuelve la URL (solo primera imagen).
	 * 
	 * @param html : cadena a analizar
	 * @return url de la imagen	si la hay o cadena vacía 
	 */ 
	
	public static String extractImage(String html)
	{
		// Matching "<img" is case-sensitive. Each '<' inside the tag raises nbImages, so its
		// matching '>' does not close the tag. Returns "" when no complete tag is found.
		final String SRC_TAG = "img";
		final char CHAR_TAG1 = '<';
		final char CHAR_TAG2 = '>';

		String url = "";
		  
		//comprobamos si hay alguna imagen
		int i;
		int len = html.length();
		int inicio = 0;
		int nbImages = 0;
		for (i=0; i<len; i++)
		{
			//buscamos posibles tags
			if (html.charAt(i) == CHAR_TAG1)
			{
				inicio = i;
				i+=1;
				if (html.startsWith(SRC_TAG, i))
				{
					//buscamos cierre del tag
					i+=1;
					while (++i < len)
						if (html.charAt(i) == CHAR_TAG1)
							nbImages++;
						else {
							if (html.charAt(i) == CHAR_TAG2)
							{
								if (nbImages == 0)
									//hemos encontrado un tag de apertura y cierre de imagen -> extraemos la URL y salimos del bucle
									return extractImageFromImgTag(html.substring(inicio, i+1));
								else
									nbImages--;
							}
						}
				}
			}
		}
		return url;
	} 


	/**
	 * Extrae la URL de la cadena que le pasamos.
	 * 
	 * @param imgTag
	 * @return
	 */
	private static String extractImageFromImgTag(String imgTag)
	{
		final String SRC_TAG = "src=";
		// El carácter que sigue a "src=" se toma como delimitador de la URL
		
		String url = "";

		if (imgTag.contains(SRC_TAG))
		{
			int indice = imgTag.indexOf((SRC_TAG));
			// The substring always ends with '>', so a character after "src=" exists. For
			// src="a.jpg" the split on '"' gives ["src=", "a.jpg", ...], and the URL is the second
			// element.
			char comilla = imgTag.charAt(indice + SRC_TAG.length());
			String[] split = imgTag.substring(indice).split("" + comilla);
		
			if (split.length > 1)
				url = split[1];
		}
		return url;
	}
}
