package com.solvenix.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvenix.log.Syslog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * returns a JPEG view.
 */
public class NsImageView  extends NsParagraphView{
	private byte[] jpegData;
	private int imageWidth = 0;
	private int imageHeight = 0;
	private final int imageSequence;
	/**
	 * Shared by all instances and never reset, so each image gets a distinct /Im name in the
	 * process.
	 */
	private static int seq = 0;
	
	public NsImageView( NsContext context) {
		super( context);
		imageSequence = ++seq;
	}

	public void setByte( byte[] imageBytes) {
		setModified( true);
		this.jpegData = imageBytes;
		// 0xffd8 is the JPEG start-of-image marker; other data is decoded and recompressed. Input
		// shorter than 2 bytes throws here.
		if (uInt16( 0) != 0xffd8) {
			// png or other not JPEG - attempt to convert
			try {
			convertPngToJpg( imageBytes);
			} catch (Exception e){ throw new IllegalStateException( e);} 
		}
        
		// Must run after conversion, since conversion replaces jpegData.
		extractJpegImageDimensions();
	}
	
	public void readImage( InputStream is) throws IOException {
		byte[] imageBytes = readImageBytes( is);
		setByte( imageBytes);
	}
	
	/**
	 * reads all bytes from the stream until its end.
	 */
	protected byte[] readImageBytes( InputStream is) throws IOException {
		// The stream is read to its end, so partly buffered streams yield the whole image.
		return readToEnd( is);
	}

	/**
	 * Reads to end of stream, growing the buffer by 1024 bytes; for example 2500 bytes grow it to
	 * 3072 and are trimmed to 2500.
	 */
	protected byte[] readToEnd(InputStream in) throws IOException {
		byte data[] = new byte[0];
		int x = 0;

	    for (int c; (c = in.read()) >= 0; x++) {
	    	if (x >= data.length)
	            data = Arrays.copyOf(data, x + 1024);
	            data[x] = (byte) c;
	    }
	    return Arrays.copyOf( data,  x);
	}

	/**
	 * Find the dimensions of the image, scan for the start of frame segment and read it.
	 *
	 */
	private void extractJpegImageDimensions() {
		// Each segment starts with 0xff. SOI (0xd8) has no length field; other segments skip 2 +
		// their big-endian length. Only start-of-frame segments (0xc0-0xcf except 0xc4, 0xc8,
		// 0xcc) set the size, otherwise it stays 0.
		int i = 0;

		while (i < jpegData.length){
			if (uInt8( i) != 0xff) throw new IllegalStateException( "Invalid data header in image - cannot read size");
			final int marker = uInt8( i + 1);
			if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
				// After marker (2), length (2) and precision (1), height sits at +5 and width at
				// +7.
				i += 5;
				imageHeight = uInt16( i);
				i += 2;
				imageWidth = uInt16( i);
				return;
			} else if (uInt8( i + 1) == 0xd8) {
				i = i + 2;
			} else {
				i = i + 2 + uInt16( i + 2);
			}
		}

	}

	/**
	 * Big-endian; bytes 0x01 0x2c give 300.
	 */
	private int uInt16( final int offset) {
		return   ((((int)jpegData[offset]) & 0xff) * 256) + (((int)jpegData[offset + 1]) & 0xff);
	}
	private int uInt8( final int offset) {
		return (((int)jpegData[offset]) & 0xff);
	}

	/**
	 * convert a PNG or other image to a JPEG
	 */
		private void convertPngToJpg( byte[] imageBytes) throws IOException {
			try {
				@SuppressWarnings( "resource")
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			jpegData = out.toByteArray();
			setModified( true);
			} catch (IOException e) {
				append( e.toString());
				Syslog.e( e);
				throw e;
			}
		}

	@Override
	protected NsView computeViewHeight() {
		setViewHeight( height);
		return this;
	}
	
	/**
	 * set width and height from the fixed settings
	 */
	@Override
	protected void computeInitialPreferredDimensions() {
		// Only FIXED settings change the dimensions; other settings leave them as they are.
		if (wSetting == NsViewAttr.FIXED){ width = fixedWidth; 
		  minWidth = width; 
		  preferredWidth = width;
		}
		if (hSetting == NsViewAttr.FIXED) {height= fixedHeight; 
		   minHeight = height; 
		   preferredHeight = height;
		}
	}
	@Override
	protected void renderPdf(PdfPage p) {
		final PdfResourceStream resourceJpeg = new PdfResourceStream( p.getContext());
		p.imageStreams.add(resourceJpeg);
		resourceJpeg.append( "<<\n");
		resourceJpeg.appendln( "/Type /XObject");
		resourceJpeg.appendln( "/Subtype /Image");
		resourceJpeg.appendln( "/Filter /DCTDecode");
		// Length must equal the raw bytes written between "stream" and "endstream".
		resourceJpeg.appendln( "/Length " + jpegData.length);
		resourceJpeg.appendln( "/Height " + imageHeight);
		resourceJpeg.appendln( "/Width " + imageWidth);
		resourceJpeg.appendln( "/BitsPerComponent 8");
		resourceJpeg.appendln( "/ColorSpace /DeviceRGB");
		resourceJpeg.appendln( ">>");
		resourceJpeg.append( "stream\n");
		resourceJpeg.append( jpegData);
		resourceJpeg.append( "\nendstream");
		
		String imageResourceId = "/Im" + imageSequence;
		
		// now specify the resource and where to show it.
		final float thick = ( showBorder ? 0.0069444445F : 0);
		final float pointsWidth = this.getContentWidth();
		final float pointsHeight = this.getContentHeight() - (2 * thick);
		// The cm matrix scales the unit image square to width by height and moves it. PDF's origin
		// is bottom-left, so y is pageHeight minus the bottom edge.
		String pageContent = " q "
				+ p.formatCoords( pointsWidth - (2*thick)) + " 0 0 "
				+ p.formatCoords( pointsHeight) + " "
				+ p.formatCoords( x + this.marginLeft + this.paddingLeft+thick) + " "
				+ p.formatCoords( p.pageHeight - (y + this.marginTop + this.paddingTop + pointsHeight + thick)) + " "
				+ "cm " + imageResourceId + " Do Q";	
		final PdfResourceStream temp1 = new PdfResourceStream( p.getContext());
		// Length counts chars, which equals bytes only while pageContent is single-byte text.
		temp1.append( "<</Length " + pageContent.length() + ">>\n"		+ "stream\n"		+ pageContent			+ "\nendstream");				
		p.imageStreams.add(temp1);
		
		// now specify a resource
		p.resources.xObj.append( imageResourceId + " " + resourceJpeg.resourceId.getReference());
		p.contents.append( temp1.resourceId.getReference());
		
		if (showBorder) {
			drawViewBorder( p);
		}
	}
	
	/**
	 * returns the canvas for this image.
	 */
	public NsCanvas getCanvas() {
		return new NsCanvas() { } ;
	}
}
