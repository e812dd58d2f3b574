/*
 * Lists named paper sizes; no dimensions are attached to them here.
 */
package com.solvenix.pdf;

public enum PageSize
{
    LEGAL, LETTER, EXECUTIVE, A5, A4, PHOTO4X6
}
