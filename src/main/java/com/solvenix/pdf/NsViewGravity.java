package com.solvenix.pdf;

/**
 * Define the horizontal, vertical position of the view
 */
public enum NsViewGravity
{
    START,MIDDLE,END; 
    
}
