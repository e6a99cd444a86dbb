/*
 * Declares no methods, so implementing it adds no callbacks.
 */
package com.jalletro.comicparser;

public interface ComicParserListener {
}
