package com.solvenix.pdf;

/**
 * Define how would the data be orientated 
 * @see PdfWriter#createPage()
 * @see PdfWriter#createPage(com.solvenix.pdf.PageSize) 
 * @see PdfWriter#createPage(float, float, com.solvenix.pdf.PageUnits) 
 * @see PdfWriter#setPageSize(com.solvenix.pdf.PageSize)
 * @see PdfWriter#setPageSize(float, float) 
 */
public enum PdfPageOrientation
{
     LANDSCAPE, PORTRAIT
}
