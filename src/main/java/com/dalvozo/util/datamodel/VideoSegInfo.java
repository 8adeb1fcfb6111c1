/*
 * Plain data holder of a video segment's path and an isFace flag.
 */
package com.dalvozo.util.datamodel;

public class VideoSegInfo 
{
	public String path = "";
	public boolean isFace = false;
	
}
