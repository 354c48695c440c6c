/*
 * Declares an empty class with no fields, methods or annotations.
 */
package de.telderel.georepo.server.api;

public class ImageScaleController {

}
