/*
 * Represents one numbered PDF object. Construction takes the next sequence number from the context
 * and registers the resource with it, and PdfOutput fills in address when the object is written.
 * getReference yields the "n 0 R" form.
 */
package com.solvenix.pdf;

class PdfResource
{
    protected final int sequence;
    protected int address;
    Exception ex;

    public PdfResource(NsContext context)
    {
        sequence = context.getResourceSequence();
        // Holds an exception created at construction, which records the call stack that created
        // the resource.
        ex = new Exception();
        context.add(this);
    }

    public final String getReference()
    {
        return sequence + " 0 R";
    }

    @Override
    public String toString()
    {
        // Each call prints a stack trace before returning the reference, so string concatenation
        // should use getReference.
        new IllegalStateException("should call get Reference").printStackTrace();
        return getReference();
    }

}
