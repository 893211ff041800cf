/*
 * Converts a PDF image's decoded sample bytes into a java.awt BufferedImage. constructImage loads
 * the image stream and runs its filters once, and the loaded flag records that. buildImage then
 * picks a builder by bits per component and colour space: 1, 2, 4 and 8 bit indexed data each have
 * their own path, and buildFromSamples handles any depth in non-indexed spaces. CMYK and DeviceN
 * samples go through convertRaster or convertBuffer, which turn each pixel into RGB bytes with
 * cmykToRgbBytes. Most builders rewind attributes.softMask.data and read alpha from it one byte at
 * a time, while applyMasks reads it by absolute index; buildOneBitWithMaskImage briefly swaps
 * stream.buffer and the attribute dimensions and then puts them back.
 */
package com.brinemex.pdfone;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pairs one image's attributes with its decoded stream; the builders below read pixel data from
 * stream.buffer and everything else from attributes.
 */
class PdfViewerImage implements Serializable{
	private static final long SERIAL_VERSION = 1L;
	
	/**
	 * Source of width, height, bitsPerComponent, colour space, decode array and masks for every
	 * builder; buildOneBitWithMaskImage changes its width and height for the length of that call.
	 */
	PdfViewerImageAttributues attributes;
	/**
	 * Decoded image data; the builders read its buffer starting from position 0, so the stream
	 * must be loaded before any of them run.
	 */
	PdfStream stream;

	/**
	 * Becomes true once the filters have run on stream, so later calls to constructImage do not
	 * decode the same data again.
	 */
	boolean loaded=false;
	boolean enabled = true;
	boolean pending;
	boolean standalone;

	private static int TYPE_1=1;
	private static int TYPE_2=2;
	private static int TYPE_3=3;
	private static int TYPE_4=4;
	private static int TYPE_5=5;
	
	int state=0;
	
	/**
	 * Strip heights, top to bottom, filled by createImageHeightToPatches; they sum to
	 * attributes.height.
	 */
	ArrayList patches;

	PdfViewerImage(PdfViewerImageAttributues attributes){
		this.attributes=attributes;
	}
	
	/**
	 * Resolves the stream on first use: a referenced image is fetched through the document reader,
	 * an inline image takes attributes.inlineStream, and either one is then passed through
	 * attributes.filterCodes. Any exception goes to the token processor's handleError instead of
	 * propagating.
	 */
	public BufferedImage constructImage(){
		try{

			PdfIndirectReference ref = attributes.reference;
			PdfTokenProcessor tokenProcessor = attributes.tokenProcessor;
	
			// The referenced branch is tested first, so an image that has a reference and has not
			// yet been loaded is always fetched through the reader.
			if((stream==null && !attributes.inline) || ((ref!=null) && !loaded)){
				stream=(PdfStream)tokenProcessor.page.document.reader.resolve(ref);
				PdfTokenProcessor.decodeWithFilters(attributes.filterCodes, stream);
				loaded=true;
			}else if(stream==null || ((attributes.inline) &&!loaded)){
				// Inline data is already held in the attributes, so it only needs to be decoded.
				stream=attributes.inlineStream;
				PdfTokenProcessor.decodeWithFilters(attributes.filterCodes, stream);
				loaded=true;
			}
		}catch(Exception e){
			attributes.tokenProcessor.handleError(e);
		}
		return null;
	}
	/**
	 * Builds an ABGR image from DeviceN bytes. Of all the colorant names, only Cyan, Magenta,
	 * Yellow and Black are counted, and each counted name takes one byte per pixel in C, M, Y, K
	 * order. A colorant that is absent keeps its default of c=m=y=0 and k=1; for example, with
	 * names [Cyan, Black] each pixel uses two bytes and m and y stay 0.
	 */
	private BufferedImage convertCmykaWithAlpha(WritableRaster r){
		float c=0,m=0,y=0,k=1;
		float oc=-1,om=-1,oy=-1,ok=-1;
		boolean cSet=false,mSet=false,ySet=false,kSet=false;
		byte[] rgb=null;
		// Each name is matched by exact, case-sensitive equality.
		for(int i=0;i<attributes.colorSpace.colorantNames.size();i++){
			if(attributes.colorSpace.colorantNames.get(i).equals("Cyan")){
				cSet=true;
			}
			else if(attributes.colorSpace.colorantNames.get(i).equals("Magenta")){
				mSet=true;
			}
			else if(attributes.colorSpace.colorantNames.get(i).equals("Yellow")){
				ySet=true;
			}
			else if(attributes.colorSpace.colorantNames.get(i).equals("Black")){
				kSet=true;
			}
		}
		// For this type, setDataElements takes the bytes in band order R, G, B, A, which is why
		// pix holds RGB followed by alpha.
		BufferedImage image = new BufferedImage(attributes.width, attributes.height, BufferedImage.TYPE_4BYTE_ABGR);
		// Alpha is read one byte per pixel in row order with relative gets, so the soft mask must
		// begin at position 0 and hold at least width*height bytes, or get() throws
		// BufferUnderflowException.
		attributes.softMask.data.position(0);
		byte[] pix = new byte[4];
		WritableRaster raster = image.getRaster();
		// The source raster has to be backed by a DataBufferByte; its array is read straight
		// through, with constructCount carried across rows.
		byte[] data = ((DataBufferByte) r.getDataBuffer()).getData();
		int constructCount=0;
		for(int i=0;i<attributes.height;i++){
			for(int j=0;j<attributes.width;j++){
				if(cSet){
					c=(0x000000ff & (data[constructCount]))/255.0f;
					constructCount++;
				}
				if(mSet){
					m=(0x000000ff & (data[constructCount]))/255.0f;
					constructCount++;
				}
				if(ySet){
					y=(0x000000ff & (data[constructCount]))/255.0f;
					constructCount++;
				}
				if(kSet){
					k=(0x000000ff & (data[constructCount]))/255.0f;
					constructCount++;
				}
				if(c==oc && m==om && y==oy && k==ok){
				}
				else{
					rgb = cmykToRgbBytes(c,m,y,k);
					System.arraycopy(rgb, 0, pix, 0, 3);
				}
				// The soft mask byte becomes this pixel's alpha unchanged.
				pix[3]=attributes.softMask.data.get();
				raster.setDataElements(j, i, pix);
			}
		}
		return image;
	}
	/**
	 * Same colorant layout as convertCmykaWithAlpha, but the output is an opaque three-byte image.
	 */
	private BufferedImage convertCmyk(WritableRaster r){
		float c=0,m=0,y=0,k=1;
		float oc=-1,om=-1,oy=-1,ok=-1;
		boolean cSet=false,mSet=false,ySet=false,kSet=false;
		byte[] rgb=null;
		for(int i=0;i<attributes.colorSpace.colorantNames.size();i++){
			if(attributes.colorSpace.colorantNames.get(i).equals("Cyan")){
				cSet=true;
			}
			else if(attributes.colorSpace.colorantNames.get(i).equals("Magenta")){
				mSet=true;
			}
			else if(attributes.colorSpace.colorantNames.get(i).equals("Yellow")){
				ySet=true;
			}
			else if(attributes.colorSpace.colorantNames.get(i).equals("Black")){
				kSet=true;
			}
		}
		// For TYPE_3BYTE_BGR, setDataElements takes R, G, B in band order, matching the array that
		// cmykToRgbBytes returns.
		BufferedImage image = new BufferedImage(attributes.width, attributes.height, BufferedImage.TYPE_3BYTE_BGR);
		rgb = new byte[3];
		WritableRaster raster = image.getRaster();
		byte[] data = ((DataBufferByte) r.getDataBuffer()).getData();
		int constructCount=0;
		for(int i=0;i<attributes.height;i++){
			for(int j=0;j<attributes.width;j++){
				if(cSet){
					c=(0x000000ff & (data[constructCount]))/255.0f;
					constructCount++;
				}
				if(mSet){
					m=(0x000000ff & (data[constructCount]))/255.0f;
					constructCount++;
				}
				if(ySet){
					y=(0x000000ff & (data[constructCount]))/255.0f;
					constructCount++;
				}
				if(kSet){
					k=(0x000000ff & (data[constructCount]))/255.0f;
					constructCount++;
				}
				if(c==oc && m==om && y==oy && k==ok){
				}
				else{
					rgb = cmykToRgbBytes(c,m,y,k);
				}
				// rgb is a new array from cmykToRgbBytes for every converted pixel, so each write
				// uses that pixel's own colour.
				raster.setDataElements(j, i, rgb);
			}
		}
		return image;
	}
	/**
	 * Converts a four-band CMYK raster to ABGR, with alpha taken from the soft mask one byte per
	 * pixel in row order.
	 */
	private BufferedImage convertRasterWithAlpha(WritableRaster r){
		float c=-1,m=-1,y=-1,k=-1;
		float oc=-1,om=-1,oy=-1,ok=-1;
		byte[] rgb=null;
		byte[] pix = new byte[4];
		BufferedImage image = new BufferedImage(attributes.width, attributes.height, BufferedImage.TYPE_4BYTE_ABGR);
		attributes.softMask.data.position(0);
		byte[] pix1 = new byte[4];
		WritableRaster raster = image.getRaster();
		for(int y1=0;y1<attributes.height;y1++){
		for(int x1=0;x1<attributes.width;x1++){
				// Fetches the four bands of one pixel as bytes; the source raster must have
				// exactly four byte bands in C, M, Y, K order.
				r.getDataElements(x1, y1,pix);		
				c=(pix[0]&0xff)/255.0f;
				m=(pix[1]&0xff)/255.0f;
				y=(pix[2]&0xff)/255.0f;
				k=(pix[3]&0xff)/255.0f;
				if(c==oc && m==om && y==oy && k==ok){
				}
				else{
					rgb = cmykToRgbBytes(c,m,y,k);
					System.arraycopy(rgb, 0, pix1, 0, 3);
				}
				// pix1 is reused for every pixel: its RGB part is overwritten on conversion and
				// its alpha byte on every pixel.
				pix1[3]=attributes.softMask.data.get();
				raster.setDataElements(x1, y1, pix1);
			}
		}
		return image;
	}
	/**
	 * Converts a four-band CMYK raster to an opaque RGB image, converting only when a pixel
	 * differs from the one before it.
	 */
	private BufferedImage convertRasterNoAlpha(WritableRaster r){
		float c=-1,m=-1,y=-1,k=-1;
		float oc=-1,om=-1,oy=-1,ok=-1;
		byte[] pix = new byte[4];
		BufferedImage image = new BufferedImage(attributes.width, attributes.height, BufferedImage.TYPE_3BYTE_BGR);
		byte[] rgb = new byte[3];
		WritableRaster raster = image.getRaster();
		for(int y1=0;y1<attributes.height;y1++){
			for(int x1=0;x1<attributes.width;x1++){
				r.getDataElements(x1, y1,pix);		
				c=(pix[0]&0xff)/255.0f;
				m=(pix[1]&0xff)/255.0f;
				y=(pix[2]&0xff)/255.0f;
				k=(pix[3]&0xff)/255.0f;
				// Because oc..ok hold the last converted values, a run of equal pixels reuses one
				// rgb array; for example, ten black pixels (0,0,0,255) in a row need a single
				// cmykToRgbBytes call.
				if(c==oc && m==om && y==oy && k==ok){
				}
				else{
					oc=c;
					om=m;
					oy=y;
					ok=k;
					rgb = cmykToRgbBytes(c,m,y,k);
				}
				// Every pixel is written, including those that reuse the previous colour.
				raster.setDataElements(x1, y1, rgb);
			}
		}
		return image;
	}
	
	/**
	 * Chooses the conversion: DeviceN spaces with a soft mask use the inline loop below, DeviceN
	 * without one uses convertCmyk, and other spaces use the four-band raster converters with or
	 * without alpha.
	 */
	protected final BufferedImage convertRaster(WritableRaster r){
		BufferedImage image=null;
		
		// In the DeviceN case, pixel bytes come from r's backing array rather than from its bands,
		// so r must be backed by a DataBufferByte.
		if(attributes.colorSpace.deviceN){
			if(attributes.softMask !=null){
			
			float c=0,m=0,y=0,k=1;
			float oc=-1,om=-1,oy=-1,ok=-1;
			boolean cSet=false,mSet=false,ySet=false,kSet=false;
			byte[] rgb=null;
			for(int i=0;i<attributes.colorSpace.colorantNames.size();i++){
			if(attributes.colorSpace.colorantNames.get(i).equals("Cyan")){
				cSet=true; 
			}
			else if(attributes.colorSpace.colorantNames.get(i).equals("Magenta")){
				mSet=true; 
			}
			else if(attributes.colorSpace.colorantNames.get(i).equals("Yellow")){
				ySet=true; 
			}
			else if(attributes.colorSpace.colorantNames.get(i).equals("Black")){
				kSet=true; 
			}	
		  }
		image = new BufferedImage(attributes.width, attributes.height, BufferedImage.TYPE_4BYTE_ABGR); 	
		attributes.softMask.data.position(0);
		byte[] pix = new byte[4];
		WritableRaster raster = image.getRaster();
		// constructCount walks the whole array once, taking one byte for each
		// Cyan/Magenta/Yellow/Black colorant that is present, per pixel.
		byte[] data = ((DataBufferByte) r.getDataBuffer()).getData();
		int constructCount=0;
		for(int i=0;i<attributes.height;i++){
			for(int j=0;j<attributes.width;j++){
				if(cSet){
					c=(0x000000ff & (data[constructCount]))/255.0f;
					constructCount++;
				}
				if(mSet){
					m=(0x000000ff & (data[constructCount]))/255.0f;
					constructCount++;
				}
				if(ySet){
					y=(0x000000ff & (data[constructCount]))/255.0f;
					constructCount++;
				}
				if(kSet){
					k=(0x000000ff & (data[constructCount]))/255.0f;
					constructCount++;
				}
				if(c==oc && m==om && y==oy && k==ok){				
				}
				else{				
					rgb = cmykToRgbBytes(c,m,y,k);
					System.arraycopy(rgb, 0, pix, 0, 3);
				}
				pix[3]=attributes.softMask.data.get();
				raster.setDataElements(j, i, pix);		
			}
		}
			}
			else{
				image = convertCmyk(r);
			}
		}
		else{
			// Non-DeviceN data is read as four bands per pixel, so r has to be a CMYK raster.
			if(attributes.softMask !=null){
				image = convertRasterWithAlpha(r);
			}else{
				image = convertRasterNoAlpha(r);
			}
		}
		return image;
	}
	
	/**
	 * Converts CMYK or DeviceN bytes held in a ByteBuffer into an image of the given size. Every
	 * read is an absolute get at constructCount, so the buffer's position is never moved. Unlike
	 * convertRaster, a soft mask is used only when its data is non-null.
	 */
	protected final BufferedImage convertBuffer(ByteBuffer r,int width,int height){
		BufferedImage image=null;
		int constructCount=0;
		float c=0,m=0,y=0,k=1;
		float oc=-1,om=-1,oy=-1,ok=-1;
		byte[] rgb=null;
		// DeviceN takes one byte per pixel for each process colorant that is present; otherwise
		// every pixel takes exactly four bytes, C, M, Y, K.
		if(attributes.colorSpace.deviceN){
			boolean cSet=false, mSet=false, ySet=false, kSet=false;
			for(int i=0;i<attributes.colorSpace.colorantNames.size();i++){
			if(attributes.colorSpace.colorantNames.get(i).equals("Cyan")){
				cSet=true; 
			}
			else if(attributes.colorSpace.colorantNames.get(i).equals("Magenta")){
				mSet=true; 
			}
			else if(attributes.colorSpace.colorantNames.get(i).equals("Yellow")){
				ySet=true; 
			}
			else if(attributes.colorSpace.colorantNames.get(i).equals("Black")){
				kSet=true; 
			}	
		  }	
		// For a given pixel count, the alpha branch consumes the same number of colour bytes as
		// the opaque branch; it additionally consumes one soft mask byte per pixel.
		if(attributes.softMask != null && attributes.softMask.data !=null){
	    image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR); 	
		attributes.softMask.data.position(0);
		rgb=null;
		byte[] pix = new byte[4];

		for(int i=0;i<height;i++){
			for(int j=0;j<width;j++){
				if(cSet){
					// The mask 0xff turns a signed byte into 0..255 before it is scaled to 0..1.
					c=(0x000000ff & (r.get(constructCount)))/255.0f;
					constructCount++;
				}
				if(mSet){
					m=(0x000000ff & (r.get(constructCount)))/255.0f;
					constructCount++;
				}
				if(ySet){
					y=(0x000000ff & (r.get(constructCount)))/255.0f;
					constructCount++;
				}
				if(kSet){
					k=(0x000000ff & (r.get(constructCount)))/255.0f;
					constructCount++;
				}
				if(c==oc && m==om && y==oy && k==ok){				
				}
				else{
					rgb = cmykToRgbBytes(c,m,y,k);
					System.arraycopy(rgb, 0, pix, 0, 3);
					oc=c;
					om=m;
					oy=y;
					ok=k;
				}
				pix[3]=attributes.softMask.data.get();
				image.getRaster().setDataElements(j, i, pix);		
			}
		}
		}
	    else{	
		    image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		    rgb = new byte[3];
		    for(int i=0;i<height;i++){
			    for(int j=0;j<width;j++){
				    if(cSet){
					    c=(0x000000ff & (r.get(constructCount)))/255.0f;
					    constructCount++;
				    }
				    if(mSet){
					    m=(0x000000ff & (r.get(constructCount)))/255.0f;
					    constructCount++;
				    }
				    if(ySet){
					    y=(0x000000ff & (r.get(constructCount)))/255.0f;
					    constructCount++;
				    }
				    if(kSet){
					    k=(0x000000ff & (r.get(constructCount)))/255.0f;
					    constructCount++;
				    }
				    if(c==oc && m==om && y==oy && k==ok){				
				    }
				    else{
					    rgb = cmykToRgbBytes(c,m,y,k);
					    oc=c;
					    om=m;
					    oy=y;
					    ok=k;
				    }
				    image.getRaster().setDataElements(j, i, rgb);
			    }
		    }
	    }
        }
		else{
			if(attributes.softMask != null && attributes.softMask.data !=null){
				image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR); 	
				attributes.softMask.data.position(0);
				byte[] pix = new byte[4];
				byte[] rgb2 = null;
				for(int i1=0;i1<height;i1++){
					for(int j1=0;j1<width;j1++){
						// Four bytes per pixel: a 2x1 image uses bytes 0..7, and the second
						// pixel's cyan is at index 4.
						c=(0x000000ff & (r.get(constructCount)))/255.0f;
						constructCount++;
						m=(0x000000ff & (r.get(constructCount)))/255.0f;
						constructCount++;
						y=(0x000000ff & (r.get(constructCount)))/255.0f;
						constructCount++;
						k=(0x000000ff & (r.get(constructCount)))/255.0f;
						constructCount++;
						if(c==oc && m==om && y==oy && k==ok){
						}
						else{
							rgb2 = cmykToRgbBytes(c,m,y,k);
							System.arraycopy(rgb2, 0, pix, 0, 3);
							oc=c;
							om=m;
							oy=y;
							ok=k;
						}
						// pix keeps the last converted RGB, so only the alpha byte changes when a
						// pixel repeats the previous colour.
						pix[3]=attributes.softMask.data.get();
						image.getRaster().setDataElements(j1, i1, pix);		
					}
				}
			}
			else{	
				image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
				for(int i1=0;i1<height;i1++){
					for(int j1=0;j1<width;j1++){
						c=(0x000000ff & (r.get(constructCount)))/255.0f;
						constructCount++;
						m=(0x000000ff & (r.get(constructCount)))/255.0f;
						constructCount++;
						y=(0x000000ff & (r.get(constructCount)))/255.0f;
						constructCount++;
						k=(0x000000ff & (r.get(constructCount)))/255.0f;
						constructCount++;
						if(c==oc && m==om && y==oy && k==ok){
						}
						else{
							rgb = cmykToRgbBytes(c,m,y,k);
							oc=c;
							om=m;
							oy=y;
							ok=k;
						}
						image.getRaster().setDataElements(j1, i1, rgb);
					}
				}
			}
		}
		return image;
	}

	// Approximates CMYK to RGB by blending the RGB values of the corners of the CMYK cube
	static byte[] cmykToRgbBytes(float c,float m,float y,float k) { 
		// The result is a weighted blend of sixteen corner colours, each weight being a product of
		// c or 1-c, m or 1-m, y or 1-y, and k or 1-k. For inputs in [0,1] the weights add up to 1
		// and each corner value is at most 1, so every channel stays within 0..255 without
		// clamping.
		int r,g,b;
		float cNorm = c;
		float mNorm = m;
		float yNorm = y;
		float kNorm = k;
		float red = 0;
		float green = 0;
		float blue = 0;
		// The all-zero corner is paper white: c=m=y=k=0 gives red=green=blue=1, which is 255 per
		// channel.
		red += (1 - cNorm) * (1 - mNorm) * (1 - yNorm) * (1 - kNorm);
		green += (1 - cNorm) * (1 - mNorm) * (1 - yNorm) * (1 - kNorm);
		blue += (1 - cNorm) * (1 - mNorm) * (1 - yNorm) * (1 - kNorm);
		// The black-only corner: with k=1 and the rest 0, the result is red (int)(0.1373*255)=35,
		// green 31, blue 32.
		red += 0.1373f * ((1 - cNorm) * (1 - mNorm) * (1 - yNorm) * (kNorm));
		green += 0.1216f * ((1 - cNorm) * (1 - mNorm) * (1 - yNorm) * (kNorm));
		blue += 0.1255f * ((1 - cNorm) * (1 - mNorm) * (1 - yNorm) * (kNorm));
		// The yellow corner adds full red and 0.949 green; red and green corners with no weight
		// for a channel are left out rather than added as zero.
		red += (1 - cNorm) * (1 - mNorm) * (yNorm) * (1 - kNorm);
		green += 0.949f * ((1 - cNorm) * (1 - mNorm) * (yNorm) * (1 - kNorm));
		red += 0.1098f * ((1 - cNorm) * (1 - mNorm) * (yNorm) * (kNorm));
		green += 0.102f * ((1 - cNorm) * (1 - mNorm) * (yNorm) * (kNorm));
		red += 0.9255f * ((1 - cNorm) * (mNorm) * (1 - yNorm) * (1 - kNorm));
		blue += 0.549f * ((1 - cNorm) * (mNorm) * (1 - yNorm) * (1 - kNorm));
		red += 0.1412f * ((1 - cNorm) * (mNorm) * (1 - yNorm) * (kNorm));
		red += 0.9294f * ((1 - cNorm) * (mNorm) * (yNorm) * (1 - kNorm));
		green += 0.1098f * ((1 - cNorm) * (mNorm) * (yNorm) * (1 - kNorm));
		blue += 0.1412f * ((1 - cNorm) * (mNorm) * (yNorm) * (1 - kNorm));
		red += 0.1333f * ((1 - cNorm) * (mNorm) * (yNorm) * (kNorm));
		green += 0.6784f * ((cNorm) * (1 - mNorm) * (1 - yNorm) * (1 - kNorm));
		blue += 0.9373f * ((cNorm) * (1 - mNorm) * (1 - yNorm) * (1 - kNorm));
		green += 0.0588f * ((cNorm) * (1 - mNorm) * (1 - yNorm) * (kNorm));
		blue += 0.1412f * ((cNorm) * (1 - mNorm) * (1 - yNorm) * (kNorm));
		green += 0.651f * ((cNorm) * (1 - mNorm) * (yNorm) * (1 - kNorm));
		blue += 0.3137f * ((cNorm) * (1 - mNorm) * (yNorm) * (1 - kNorm));
		green += 0.0745f * ((cNorm) * (1 - mNorm) * (yNorm) * (kNorm));
		red += 0.1804f * ((cNorm) * (mNorm) * (1 - yNorm) * (1 - kNorm));
		green += 0.1922f * ((cNorm) * (mNorm) * (1 - yNorm) * (1 - kNorm));
		blue += 0.5725f * ((cNorm) * (mNorm) * (1 - yNorm) * (1 - kNorm));
		blue += 0.0078f * ((cNorm) * (mNorm) * (1 - yNorm) * (kNorm));
		red += 0.2118f * ((cNorm) * (mNorm) * (yNorm) * (1 - kNorm));
		green += 0.2119f * ((cNorm) * (mNorm) * (yNorm) * (1 - kNorm));
		blue += 0.2235f * ((cNorm) * (mNorm) * (yNorm) * (1 - kNorm));
		// Truncation, not rounding: 0.5*255=127.5 becomes 127.
		r =(int)(red*255);
		g =(int)(green*255);
		b =(int)(blue*255);
		// Values above 127 become negative Java bytes but keep the same bit pattern, which is what
		// the byte rasters store.
		byte[] rgb = {(byte)r, (byte)g, (byte)b};
		return rgb;
	}
	/**
	 * Uses the same corner table as cmykToRgbBytes, computed in double, and clamps each channel to
	 * [0,1] before scaling, so inputs outside 0..1 still give ints in 0..255. For example, c=1
	 * with the rest 0 gives red 0, green (int)(0.6784*255)=172 and blue 239.
	 */
	protected final int[] cmykToRgbInts(float c,float m,float y,float k) {
		 double cNorm = c;
		 double mNorm = m;
		 double yNorm= y;
		 double kNorm =k;
		 double cInv = 1.0f - c;
		 double mInv = 1.0f - m;
		 double yInv = 1.0f - y;
		 double kInv = 1.0f - k;
		 double red = 0;
		 double green = 0;
		 double blue = 0;
		 // cInv..kInv stand for 1-c .. 1-k, so each term below is the same corner weight as in
		 // cmykToRgbBytes.
		 red += cInv * mInv * yInv * kInv;
		 green += cInv * mInv * yInv * kInv;
		 blue += cInv * mInv * yInv * kInv;
		 red += cInv * mInv * yInv * kNorm * 0.1373;
		 green += cInv * mInv * yInv * kNorm * 0.1216;
		 blue += cInv * mInv * yInv * kNorm * 0.1255;
		 red += cInv * mInv * yNorm * kInv;
		 green += cInv * mInv * yNorm * kInv * 0.949;
		 red += cInv * mInv * yNorm * kNorm * 0.1098;
		 green += cInv * mInv * yNorm * kNorm * 0.102;
		 red += cInv * mNorm * yInv * kInv * 0.9255;
		 blue += cInv * mNorm * yInv * kInv * 0.549;
		 red += cInv * mNorm * yInv * kNorm * 0.1412;
		 red += cInv * mNorm * yNorm * kInv * 0.9294;
		 green += cInv * mNorm * yNorm * kInv * 0.1098;
		 blue += cInv * mNorm * yNorm * kInv * 0.1412;
		 red += cInv * mNorm * yNorm * kNorm * 0.1333;
		 green += cNorm * mInv * yInv * kInv * 0.6784;
		 blue += cNorm * mInv * yInv * kInv * 0.9373;
		 green += cNorm * mInv * yInv * kNorm * 0.0588;
		 blue += cNorm * mInv * yInv * kNorm * 0.1412;
		 green += cNorm * mInv * yNorm * kInv * 0.651;
		 blue += cNorm * mInv * yNorm * kInv * 0.3137;
		 green += cNorm * mInv * yNorm * kNorm * 0.0745;
		 red += cNorm * mNorm * yInv * kInv * 0.1804;
		 green += cNorm * mNorm * yInv * kInv * 0.1922;
		 blue += cNorm * mNorm * yInv * kInv * 0.5725;
		 blue += cNorm * mNorm * yInv * kNorm * 0.0078;
		 red += cNorm * mNorm * yNorm * kInv * 0.2118;
		 green += cNorm * mNorm * yNorm * kInv * 0.2119;
		 blue += cNorm * mNorm * yNorm * kInv * 0.2235;
		 // The clamp here is what distinguishes this method from the byte version.
		 float[] components  = new float[3];
		 components[0] = clamp(red);
		 components[1] = clamp(green);
		 components[2] = clamp(blue);
		 return (new int[]{(int)(components[0] * 255), (int)(components[1] * 255), (int)(components[2]*255)});
	}
	/**
	 * Limits a channel to [0,1], and narrows it to float.
	 */
	private static float clamp(double d){
		if(d<0)
			return 0;
		if(d>1)
			return 1;
		return (float)d;
	}
	
	private BufferedImage createPlaceholder(){
		return null;
	}
	
	/**
	 * Dispatches on bitsPerComponent; a depth other than 1, 2, 4 or 8 returns null. At 8 bits the
	 * order of tests matters: a single component wins over a soft mask, a soft mask over a /Mask,
	 * and a /Mask over baseType 6.
	 */
	protected final BufferedImage buildImage() {
		BufferedImage image = null;
		if (attributes.bitsPerComponent==1){
			image=buildOneBitImage();
		}
		else if(attributes.bitsPerComponent==2){
             image = build2BitImage();
		}
		else if(attributes.bitsPerComponent==4){
			if(attributes.softMask != null){
               image = buildFourBitMaskImage();
			}
			else{
               image = buildFourBitImage();
			}
		}
		else if(attributes.bitsPerComponent==8){
	      // One component means the palette entries are single bytes, which buildGrayIndexed
	      // copies into a gray image.
	      int ncomps =attributes.colorSpace.numComponents;			
	      if(ncomps == 1){
	      image = buildGrayIndexed();
	      }
	      else if(attributes.softMask != null){
	      image = buildSMaskImage();
	      }
	      else if(attributes.mask != null){
		       // A /Mask with neither a stencil nor a colour key range leaves image null.
		       if(attributes.mask.stencil != null) 
		       image = buildMaskImage();
		       else if(attributes.mask.colorKeyRange !=null)
		       image =  buildEightColorKeyImage();
		   }
	      else if(attributes.colorSpace.baseType == 6){
		      image = buildFromLookup();
	       }
	      else{
		      // Any other 8-bit indexed image is built directly on an IndexColorModel.
		      image = buildEightIndexedPaletteImage();
	       }
		}
		return image;
	}
	
	/**
	 * Looks up each index byte in the palette and writes the entry's byte into a gray image. If
	 * the stream runs out early, the loops stop and the pixels not reached stay 0, i.e. black.
	 */
	private BufferedImage buildGrayIndexed(){
		 ByteBuffer stream1=stream.buffer;
       	 ByteBuffer palette1 =attributes.colorSpace.lookup.buffer;
         stream1.position(0);
         palette1.position(0);
         int j=0;
         int h=0;
         int ncomps= attributes.colorSpace.numComponents;
         byte[] bb = new byte[ncomps];
         int index;
    	 // setDataElements on a TYPE_BYTE_GRAY raster takes one byte, so the entry size ncomps is
    	 // expected to be 1.
    	 BufferedImage image = new BufferedImage(attributes.width,  attributes.height, BufferedImage.TYPE_BYTE_GRAY);
    	 byte st;
    	 
    	 outer:
		    for (j = 0; j < attributes.height; j++) {
		       if(stream1.position()>= stream1.limit()) break;
			   for (h = 0; h < attributes.width; h++) {
				   if(stream1.position()>= stream1.limit()) break outer;
					st=stream1.get();
					// Indices above maxIndex are clamped to the last palette entry; for example,
					// with maxIndex 15 an index of 200 uses entry 15.
					index = (st & 0x000000ff);	
					if (index < 0) {
						index = 0;
					} else if (index > attributes.colorSpace.maxIndex) {
						index = attributes.colorSpace.maxIndex;
					}
					// fill the pixel value...
					palette1.position(index * ncomps); 
					// Positions the palette at index*ncomps, then reads one whole entry.
					palette1.get(bb, 0, ncomps);
					image.getRaster().setDataElements(h, j, bb);
				}
			} 

		return image;
	}
	
	/**
	 * Builds an ABGR image from 8-bit indices, using RGB palette entries and alpha from the soft
	 * mask.
	 */
	private BufferedImage buildSMaskImage(){
		BufferedImage smaskimage = new BufferedImage(attributes.width, attributes.height,BufferedImage.TYPE_4BYTE_ABGR);
		attributes.softMask.data.position(0);
		int index = 0;
		ByteBuffer stream1 = stream.buffer;
		stream1.position(0);
		// rgbPalette gives three bytes per entry whatever the base space, so the offset below is
		// index*3.
		ByteBuffer palette1 =ByteBuffer.wrap(rgbPalette());
		palette1.position(0);
		byte[] pixdata = new byte[4];
		byte st;
		smaskloop:
		for(int j=0; j < attributes.height;j++){
			if(stream1.position()>= stream1.limit()) break;
			for(int h=0;h<attributes.width;h++){ 
				if(stream1.position()>= stream1.limit()) break smaskloop;
			st=stream1.get();	
			index = (st & 0x000000ff);	
			if (index < 0) {
				index = 0;
			} else if (index > attributes.colorSpace.maxIndex) {
				index = attributes.colorSpace.maxIndex;
			}
		 palette1.position(index*3 );	
		 palette1.get(pixdata, 0, 3);
				
		// When the soft mask is exhausted, pixels keep the alpha last read, or 0 if none was read,
		// since pixdata starts as zeros.
		if(attributes.softMask.data.position()<attributes.softMask.data.limit()){
			pixdata[3]=attributes.softMask.data.get();
			smaskimage.getRaster().setDataElements(h,j ,pixdata);
		}
			 smaskimage.getRaster().setDataElements(h,j ,pixdata);
					
			}
		}
		return smaskimage;
	}
	
	/**
	 * Paints palette colours only where the stencil allows, and leaves every other pixel
	 * transparent because a new ABGR image starts zeroed. The stencil is scaled to this image by
	 * nearest-neighbour sampling.
	 */
	private BufferedImage buildMaskImage(){
		BufferedImage maskedImage = null;
		try{  
	       // The stencil is another image of this type, which is loaded through its own
	       // constructImage.
	       BufferedImage eightStencilImage =attributes.mask.stencil.constructImage();  	    
		   // Alpha starts at 255 and only the three RGB bytes are ever overwritten, so every
		   // painted pixel is opaque.
		   byte[] pixdata = { 0, 0, 0, (byte) 255 };
		   maskedImage = new BufferedImage(attributes.width, attributes.height,BufferedImage.TYPE_4BYTE_ABGR);
		   ByteBuffer stream1 = stream.buffer;
		   stream1.position(0);
		   ByteBuffer palette1 = ByteBuffer.wrap(rgbPalette());
		   palette1.position(0);
		   byte st ;
		   int rgb = 0;
		   int index = 0;
		   byte[] spixdata = new byte[1];
		   int ncomps= 3;
		 	   			
		// An indexed stencil is tested by raw sample value, and any other stencil by its packed
		// ARGB value.
		if(eightStencilImage.getColorModel() instanceof IndexColorModel){
		for(int h=0; h < attributes.height;h++){
			for(int j=0;j<attributes.width;j++){
				st=stream1.get();
				index = (st & 0x000000ff);	
				if (index < 0) {
					index = 0;
				} else if (index > attributes.colorSpace.maxIndex) {
					index = attributes.colorSpace.maxIndex;
				}
				// Nearest-neighbour mapping: for a stencil 50 wide and an image 100 wide, j=51
				// reads stencil column 51*50/100=25.
				eightStencilImage.getRaster().getDataElements(j * eightStencilImage.getWidth() / attributes.width, h * eightStencilImage.getHeight() / attributes.height, spixdata);
				// A stencil sample of 0 marks a pixel to paint.
				if(spixdata[0]  == 0){
				palette1.position(index*ncomps ); 
				palette1.get(pixdata, 0, ncomps);
				maskedImage.getRaster().setDataElements(j,h ,pixdata);
				}
					
		     }
	      }
		}
		else{
			for(int h=0; h < attributes.height;h++){
				for(int j=0;j<attributes.width;j++){
					st=stream1.get();
					index = (st & 0x000000ff);	
					if (index < 0) {
						index = 0;
					} else if (index > attributes.colorSpace.maxIndex) {
						index = attributes.colorSpace.maxIndex;
					}
					rgb = eightStencilImage.getRGB(j * eightStencilImage.getWidth() / attributes.width, h * eightStencilImage.getHeight() / attributes.height);
					// Any non-zero ARGB, including fully transparent non-black, counts as paint.
					if(rgb  != 0){
					palette1.position(index*ncomps ); 
					palette1.get(pixdata, 0, ncomps);
					maskedImage.getRaster().setDataElements(j,h ,pixdata);
					}
						
			     }
		      }
		}
	}
	
	catch(BufferUnderflowException e){
	
	}
	catch(Exception e){
		// A BufferUnderflowException just ends the fill, leaving the remaining pixels transparent.
		// Other errors are reported, and the image built so far is returned, since maskedImage was
		// assigned before the loops began.
		attributes.tokenProcessor.handleError(e);
	}
	return maskedImage;
   }
	
	/**
	 * Applies an 8-bit colour key: indices inside colorKeyRange[0]..[1], inclusive, become
	 * transparent white, and all others get their opaque palette colour. For example, with range
	 * [0,0] only index 0 disappears.
	 */
	private BufferedImage buildEightColorKeyImage(){
		  BufferedImage image = null;
		  try{
			  image = new BufferedImage(attributes.width, attributes.height, BufferedImage.TYPE_4BYTE_ABGR);
			  byte[] pix = new byte[4];
			  byte st;
			  int index = 0;
			  int ncomps= 3;
			  ByteBuffer stream1 = stream.buffer;
			  stream1.position(0);
			  ByteBuffer palette1 = ByteBuffer.wrap(rgbPalette());
			  palette1.position(0);
              for (int h = 0; h < attributes.height; h++) {
				for (int j = 0; j < attributes.width; j++) {
					st=stream1.get();
					index = (st & 0x000000ff);
					if (index < 0) {
						index = 0;
					} 
					else if (index > attributes.colorSpace.maxIndex) {
						index = attributes.colorSpace.maxIndex;
					}
					// The comparison uses the index after clamping, so an index above maxIndex is
					// tested as maxIndex.
					if((index >=attributes.mask.colorKeyRange[0])&&(index<=attributes.mask.colorKeyRange[1])){
						 {
								// A new array replaces pix here; the next else branch copies into
								// that array and sets its alpha back to 255, so no transparency
								// leaks into later pixels.
								pix=new byte[]{(byte)255,(byte)255,(byte)255,0};
								image.getRaster().setDataElements(j, h, pix); 
	                      }
					} else { 
						// Entries are three RGB bytes from rgbPalette.
						palette1.position(index*ncomps);
						palette1.get(pix, 0, ncomps);
						pix[3]=(byte)255;
						image.getRaster().setDataElements(j, h, pix); 
					}
				}
			}
	}
  	catch(Exception e){
  		attributes.tokenProcessor.handleError(e);
  	}
	return image;
  }
		
	        /**
	         * Wraps the index bytes in a raster of one byte per pixel and gives it an
	         * IndexColorModel made from the raw lookup bytes, so no pixel loop is needed.
	         */
	        private BufferedImage buildEightIndexedPaletteImage(){
	        	 try { 
	                
	            ByteBuffer imgBytes = stream.buffer;
	            imgBytes.position(0);
	            ByteBuffer palette =attributes.colorSpace.lookup.buffer;
	            palette.position(0);
	            
	            // At most width*height bytes are copied; if the stream is shorter, the tail stays
	            // 0 and shows palette entry 0.
	            byte[] bMap = new byte[attributes.width * attributes.height];
	            if(bMap.length<imgBytes.limit())
	            	imgBytes.get(bMap, 0, bMap.length);
	            else
	            	imgBytes.get(bMap, 0,imgBytes.limit());

	            // The raster shares bMap instead of copying it, and its scanline stride is width
	            // bytes, so rows have no padding.
	            DataBuffer dataBuffer = new DataBufferByte(bMap, bMap.length);

	            SampleModel sampleModel = new PixelInterleavedSampleModel(
	                                             DataBuffer.TYPE_BYTE,attributes.width, attributes.height,1,attributes.width ,new int[] {0});
	            WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer, null);
	           
	            byte[] mapBytes = new byte[palette.limit()];
	            palette.get(mapBytes);
	          
	            // The IndexColorModel reads three bytes per entry (RGB, since hasAlpha is false);
	            // the entry count is the lookup length divided by numComponents.
	            IndexColorModel icm = new IndexColorModel(8,mapBytes.length/ attributes.colorSpace.numComponents ,
	                                                             mapBytes,0,false);

	            return new BufferedImage(icm,raster,false,null);
	        	 }
	        	 catch(Exception e){
	        		 attributes.tokenProcessor.handleError(e);
	        	 }
	        	 return null;
	        }
	/** The palette as three bytes of RGB an entry, from a gray, RGB or CMYK base */
	private byte[] rgbPalette(){
		// Only absolute gets are used, so the lookup buffer's position stays where it was.
		ByteBuffer palette =attributes.colorSpace.lookup.buffer;
		int ncomps=attributes.colorSpace.numComponents;
		byte[] rgb=new byte[3*(attributes.colorSpace.maxIndex+1)];
		// Stops after maxIndex+1 entries, or earlier if the lookup lacks a full entry; entries
		// never filled stay 0, i.e. black.
		for(int i=0;i<=attributes.colorSpace.maxIndex && (i+1)*ncomps<=palette.limit();i++){
			int p=i*ncomps;
			// Four components are converted as CMYK through cmykToRgbBytes after scaling each byte
			// to 0..1.
			if(ncomps==4){
				System.arraycopy(cmykToRgbBytes((palette.get(p)&0xff)/255.0f,(palette.get(p+1)&0xff)/255.0f,(palette.get(p+2)&0xff)/255.0f,(palette.get(p+3)&0xff)/255.0f), 0, rgb, 3*i, 3);
			}else{
				// One component is copied into all three channels (an entry 0x80 becomes
				// 0x80,0x80,0x80); three are copied as they are.
				for(int k=0;k<3;k++)
					rgb[3*i+k]=palette.get(p+(ncomps==1 ? 0 : k));
			}
		}
		return rgb;
	}
      /**
       * Expands 2-bit indices into RGB triples from the palette, then copies them into an RGB
       * image through an interleaved raster.
       */
      private BufferedImage build2BitImage(){
    	  	ByteBuffer st =stream.buffer;

			int offset=0;
			
			int components=3;
			ByteBuffer palette =ByteBuffer.wrap(rgbPalette());
			int width=attributes.width;
			int height=attributes.height;
			
			int[] bandOffsets = {0, 1, 2};
			byte[] pix = new byte[width * height * components];
			// Four indices per byte, most significant pair first.
			int[] shifts = { 6, 4, 2, 0 };
			int paletteOffset = 0;
			int ii = offset;
			int column = 0;
			// Iterates over the whole buffer capacity using absolute gets; once pix is full, each
			// remaining index is skipped.
			for (int i = 0; i < st.capacity(); i++) {
				for (int j = 0; j < 4; j++) {
					// The index is multiplied by 3 because rgbPalette stores three bytes per
					// entry.
					paletteOffset = ((st.get(i) >> shifts[j]) & 3) * 3;
					if (ii >= pix.length)
						break;
					
					pix[ii++] = palette.get(paletteOffset++);
					pix[ii++] = palette.get(paletteOffset++);
					pix[ii++] = palette.get(paletteOffset);
	
					paletteOffset = 0;
					column++;
	
					// Check if the end of Scanline Reached...
					if (column == width) {
						// Setting j to 8 ends the inner loop, so the next row starts on a new
						// byte; for width 3, a byte 00 01 10 11 yields indices 0, 1, 2 and the
						// last pair is dropped.
						column = 0;
						// skip the remaining bits of this byte
						j = 8;
					}
				}
			}
			// setData copies the three byte bands, sample by sample, into the R, G and B channels
			// of this image.
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			DataBufferByte dataBuffer = new DataBufferByte(pix, pix.length);
			image.setData( Raster.createInterleavedRaster(dataBuffer, width, height, width * components,components, bandOffsets, null));
			
    		return image;
      }
	/**
	 * Unpacks 4-bit palette indices into one byte per pixel and wraps them in an IndexColorModel
	 * image. Rows may be padded in the stream, and the number of padding bytes is inferred from
	 * the stream length.
	 */
	private BufferedImage buildFourBitImage() {
		ByteBuffer stream1 = stream.buffer;
		BufferedImage img =null;
		int stride=0;
		int width = attributes.width;

		int depth = 2;
		int offset1=0;		
		int padding = 0;
		// Detect padding at the end of each row from the stream length
		if (attributes.width * attributes.height < ( stream1.limit() << 1) ) {
			// The candidate width starts at the real width W and is set to W + W % depth for depth
			// 2, 4, 6, and so on, until width*height/depth equals the byte count, width*height
			// reaches twice the byte count, or width reaches 2W. For W=3, H=2 and 4 bytes, the
			// first pass sets width 4 and the second stops because 8 is not below 8.
			while (((( width *  attributes.height) / depth)) != stream1.limit()
					&& (( width *  attributes.height) < (stream1.limit() << 1)) && (width < (attributes.width << 1)))
				 {
				width = attributes.width + ( attributes.width % depth);
				depth += 2;
			}
		}
		// Padding is accepted only when the candidate width accounts for every byte exactly; in
		// the example, 4*2/2=4 matches, so padding is (4-3)/2=0, since each 3-pixel row already
		// reads two bytes.
		if ((width >= attributes.width) && (( width *  attributes.height / 2) == stream1.limit())) {
			stride = width;
			padding = (stride - attributes.width) / 2;
		}

		// Pixels that are never written, because the stream ran out or an index went out of range,
		// stay at index 0.
		byte[] pix1 = new byte[ attributes.width * attributes.height];		
		try {
			stream1.position(0);
			for (int i = 0; i <  attributes.height; i++) {
				// Each byte gives two pixels, high nibble first.
				for (int j = 0; j <  attributes.width; j += 2) {
					int firstByte = (stream1.get() & 0xff);
					byte highNibble = (byte) ((firstByte & 0xF0) >> 4);
					byte lowNibble = (byte) (firstByte & 0x0F);
					pix1[offset1++] = highNibble;
					// For an odd width, the low nibble of a row's last byte is dropped.
					if (j + 1 < attributes.width)
						pix1[offset1++] = lowNibble;
				}
				// Skips any padding bytes after the row's last data byte.
				stream1.position(padding + stream1.position());
			}
		} catch (BufferUnderflowException e) {
			
		} catch (ArrayIndexOutOfBoundsException e) {
			
		}
		DataBuffer dataBuffer = new DataBufferByte(pix1, pix1.length);
		SampleModel sampleModel = new PixelInterleavedSampleModel(
				DataBuffer.TYPE_BYTE, attributes.width,  attributes.height, 1, attributes.width,
				new int[] { 0 });
		WritableRaster raster = Raster.createWritableRaster(sampleModel,
				dataBuffer, null);
		
		// The colour model has one entry per palette triple, maxIndex+1 in all, with no alpha.
		byte[] palette = rgbPalette();
		IndexColorModel colorModel = new IndexColorModel(8, palette.length / 3,
				palette, 0, false);

		img = new BufferedImage(colorModel, raster, false, null);
		
		return img;
	}
	
	
   
	/**
	 * Uses the same row padding detection as buildFourBitImage, but writes RGB palette colours
	 * with per-pixel alpha from the soft mask into an ABGR image.
	 */
	private BufferedImage buildFourBitMaskImage() {
		ByteBuffer stream1 = stream.buffer;
		stream1.position(0);

		ByteBuffer palette =ByteBuffer.wrap(rgbPalette());
		BufferedImage img = null;
		int stride=0;
		int width = attributes.width;

		int depth = 2;
		int padding = 0;
		// Detect padding at the end of each row from the stream length
		if (attributes.width * attributes.height < ( stream1.limit() << 1)) {
			// Same search as in buildFourBitImage: candidate widths W + W % depth, until the
			// length matches or a bound is reached.
			while (((( width *  attributes.height) / depth)) != stream1.limit()
					&& (( width *  attributes.height) < (stream1.limit() << 1)) && (width < (attributes.width << 1)))
				{
				width = attributes.width + ( attributes.width % depth);
				depth += 2;
			}
		}
		if ((width >= attributes.width) && (( width *  attributes.height / 2) == stream1.limit())) {
			stride = width;
			padding = (stride- attributes.width) / 2;
		}

	               
		// Pixels never reached stay fully transparent, because the new image is zero-filled.
		img = new BufferedImage(attributes.width, attributes.height,BufferedImage.TYPE_4BYTE_ABGR);
		WritableRaster raster = img.getRaster();

		// One soft mask byte is read per pixel that is written, in row order.
		attributes.softMask.data.position(0);
		int index = 0;
		
		byte[] pix = { 0, 0, 0, 0 };
		int firstByte = 0;
		try {
			for (int i = 0; i <  attributes.height; i++) {
				for (int j = 0; j <  attributes.width; j += 2) {

					firstByte = (stream1.get() & 0xff);
					int highNibble = (firstByte & 0x00F0) >> 4;
					int lowNibble = firstByte & 0x000F;

					index = highNibble;
					// Runs twice per byte, first with the high nibble and then with the low one;
					// the j + k bound stops at the last pixel of an odd-width row.
					for (int k = 0; k < 2 && j + k < attributes.width; k++) {
			
						palette.position(index * 3);
						palette.get(pix, 0, 3);

						// Once the soft mask runs out, get() throws BufferUnderflowException,
						// which ends the whole image.
						pix[3] = attributes.softMask.data.get();
						raster.setDataElements(j + k, i, pix);
						index = lowNibble;

					}
				}
				stream1.position(padding + stream1.position());
			}

		}

		catch (BufferUnderflowException e) {
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		
		return img;
	}
	
	
	
	/**
	 * Two colour entries are read from the lookup, and each bit chooses one of them. When a soft
	 * mask is present, pixels are written with per-pixel alpha; otherwise the bits go into a 1-bit
	 * IndexColorModel image and the stencil is applied.
	 */
	private BufferedImage buildOneBitImage() {
		BufferedImage img = null;
		// A soft mask larger than the image in both dimensions is drawn in place of the image
		// data, at the soft mask's size.
		if((attributes.softMask!=null) && (attributes.width<attributes.softMask.width && attributes.height<attributes.softMask.height)){
		 img = buildOneBitWithMaskImage();
		}
		else {

		ByteBuffer stream1 = stream.buffer;
		stream1.position(0);

		byte[] color0 = null;
		byte[] color1 = null;

		// b holds the raw lookup bytes: entry 0 first, then entry 1.
		ByteBuffer lookupBuffer = attributes.colorSpace.lookup.buffer;
		byte[] b = new byte[lookupBuffer.limit()];
		lookupBuffer.position(0);
		lookupBuffer.get(b, 0, lookupBuffer.limit());
		img = null;
		// baseType 4 reads one byte per entry and repeats it across R, G and B; 5 reads three
		// bytes per entry; 6 reads four bytes per entry and converts them as CMYK.
		if (attributes.colorSpace.baseType == 4) {
			if (attributes.softMask !=null) {
				img = new BufferedImage(attributes.width, attributes.height, BufferedImage.TYPE_4BYTE_ABGR);

				color0 = new byte[4];
				color0[0] = b[0];
				color0[1] = b[0];
				color0[2] = b[0];
				color0[3]=(byte)255;

				color1 = new byte[4];
				color1[0] = b[1];
				color1[1] = b[1];
				color1[2] = b[1];
				// The alpha bytes set here are overwritten for every pixel by the soft mask loop
				// below.
				color1[3]=0;

			} else {
				color0 = new byte[] { b[0], b[0], b[0] };
				color1 = new byte[] { b[1], b[1], b[1] };
			}
		} else if (attributes.colorSpace.baseType == 5) {
			// The 1-byte gray entries come from b[0] and b[1], and the 3-byte RGB entries from
			// b[0..2] and b[3..5].
			if (attributes.softMask !=null) {
				img = new BufferedImage(attributes.width, attributes.height, BufferedImage.TYPE_4BYTE_ABGR);

				color0 = new byte[4];
				color0[0] = (b[0]);
				color0[1] = (b[1]);
				color0[2] = (b[2]);
				color0[3]=-1;

				color1 = new byte[4];
				color1[0] = (b[3]);
				color1[1] = (b[4]);
				color1[2] = (b[5]);
				color1[3]=0;
				
			} else {
				img = new BufferedImage(attributes.width, attributes.height, BufferedImage.TYPE_3BYTE_BGR);
				color0 = new byte[] { (b[0]), (b[1]), (b[2]) };

				color1 = new byte[] { (b[3]), (b[4]), (b[5]) };
			}
		}

		else if (attributes.colorSpace.baseType == 6) {
				// CMYK entries occupy b[0..3] and b[4..7], each byte scaled to 0..1 before
				// cmykToRgbInts.
				if (attributes.softMask !=null) {
					img = new BufferedImage(attributes.width, attributes.height, BufferedImage.TYPE_4BYTE_ABGR);
				
					attributes.softMask.data.position(0);
					color0 = new byte[4];
					int[] rgb=cmykToRgbInts((b[0]&0xff)/255f, (b[1]&0xff)/255f,(b[2]&0xff)/255f, (b[3]&0xff)/255f);
					color0[0] = (byte) rgb[0];
					color0[1] = (byte) rgb[1];
					color0[2] = (byte) rgb[2];
					color0[3]=-1;
					
					 color1 = new byte[4];
					rgb=cmykToRgbInts((b[4]&0xff)/255f, (b[5]&0xff)/255f,(b[6]&0xff)/255f,(b[7]&0xff)/255f);
					color1[0] = (byte) rgb[0];
					color1[1] = (byte) rgb[1];
					color1[2] = (byte) rgb[2];
					color1[3]=0;
					 
					 
				} else {
					color0 = new byte[3];
					int[] rgb=cmykToRgbInts((b[0]&0xff)/255f, (b[1]&0xff)/255f,(b[2]&0xff)/255f, (b[3]&0xff)/255f);
					color0[0] = (byte) rgb[0];
					color0[1] = (byte) rgb[1];
					color0[2] = (byte) rgb[2];
					rgb=cmykToRgbInts((b[4]&0xff)/255f, (b[5]&0xff)/255f,(b[6]&0xff)/255f,(b[7]&0xff)/255f);
					color1 = new byte[3];
					color1[0] = (byte) rgb[0];
					color1[1] = (byte) rgb[1];
					color1[2] = (byte) rgb[2];
				}
			}
		
		// This path writes through img, which only the branches with a soft mask create.
		if (attributes.softMask !=null) {

			attributes.softMask.data.position(0);

			byte alpha = 0;
			WritableRaster raster = img.getRaster();

			
			// Bits are taken most significant first: for a byte 0xA0, index is 1,0,1,0,0,0,0,0.
			int[] index = new int[8];
			int firstByte = 0;
			
			
			outer:
			for (int j = 0; j < attributes.height; j++) {
				if(stream1.position()>= stream1.limit()) break;
				for (int i = 0; i < attributes.width; ) {
					if(stream1.position()>= stream1.limit()) break outer;
					firstByte = (stream1.get() & 0xff);
					index = new int[8];
					index[0] = (firstByte & 0x80) >> 7;
					index[1] = (firstByte & 0x40) >> 6;
					index[2] = (firstByte & 0x20) >> 5;
					index[3] = (firstByte & 0x10) >> 4;
					index[4] = (firstByte & 0x08) >> 3;
					index[5] = (firstByte & 0x04) >> 2;
					index[6] = (firstByte & 0x02) >> 1;
					index[7] = (firstByte & 0x01);
				
							
					// Bits beyond the end of the row are dropped, so the next row begins with a
					// fresh byte.
					for (int k = 0; k < 8; k++) {	
						if (i >= attributes.width) {
							break;

						}
						// Both colours take the same alpha, so whichever one is chosen carries
						// this pixel's soft mask value.
						alpha = attributes.softMask.data.get();
						color0[3] = alpha;
						color1[3] = alpha;
						
						if (index[k] == 0) {
							raster.setDataElements(i, j, color0);
						} else {
							raster.setDataElements(i, j, color1);
						}
						i++;
					}
				}	
			}

		} else {
			// pixelIndex runs through every pixel in row order, and bImage stores one byte, 0 or
			// 1, per pixel.
			int pixelIndex = 0;
			int bits = 0;
			byte[] bImage = new byte[attributes.width * attributes.height];
			stream1.position(0);
			
			// Unpack one bit per pixel; every row starts at a byte boundary
			try {
				for (int j = 0; j < attributes.height; j++) {
					int i = 0;
					while ((i < attributes.width) && (pixelIndex < (attributes.width * attributes.height))) {
						bits = (stream1.get() & 0xff);
						for (int k = 0x80, l = 7; l >= 0; l--) {
							if (i >= attributes.width) {
								// Resetting i to 0 drops the rest of the byte and lets the while
								// loop start the next row with a new byte; pixelIndex, not j,
								// limits the total number of pixels written.
								i = 0;
								break;
							}
							bImage[pixelIndex] = (byte) ((bits & k) >> l);
							k = k / 2;
							pixelIndex++;
							i++;
						}
					}
				}
			} catch (BufferUnderflowException e) {
				
			}
			DataBuffer dataBuffer = new DataBufferByte(bImage, bImage.length);
			// The mask 255 makes each byte one pixel holding its full value, which is the palette
			// index 0 or 1.
			SampleModel sampleModel = new SinglePixelPackedSampleModel(
					DataBuffer.TYPE_BYTE, attributes.width, attributes.height, attributes.width, new int[] { 255 });
			WritableRaster raster = Raster.createWritableRaster(
					sampleModel, dataBuffer, null);
			IndexColorModel colorModel = null;
			byte[] colorKey;
			// creating color key image in ARGB format
			if (!(attributes.imageMask || (attributes.softMask != null))
					&& (attributes.mask != null) && (attributes.mask.colorKeyRange !=null)) {
					// Two spare bytes leave room for alpha, giving r0,g0,b0,a0,r1,g1,b1,a1:
					// colour0 is copied at 0 and colour1 at 4.
					colorKey = new byte[color0.length + color1.length + 2];
					System.arraycopy(color0, 0, colorKey, 0, color0.length);
					System.arraycopy(color1, 0, colorKey, color0.length + 1, color1.length);
					// an index inside the /Mask range is transparent
					colorKey[3] =(byte) ((attributes.mask.colorKeyRange[0] <= 0 && attributes.mask.colorKeyRange[1] >= 0) ? 0 : 255);
					colorKey[7] =(byte) ((attributes.mask.colorKeyRange[0] <= 1 && attributes.mask.colorKeyRange[1] >= 1) ? 0 : 255);


					// With hasAlpha set, the model reads four bytes per entry, so the layout above
					// becomes two RGBA entries; for example, range [1,1] makes index 1 transparent
					// and index 0 opaque.
					colorModel = new IndexColorModel(1, 2, colorKey, 0, true);
			} else {
				// Without a colour key, the two entries are packed back to back as three bytes
				// each.
				colorKey = new byte[color0.length + color1.length];
				System.arraycopy(color0, 0, colorKey, 0, color0.length);
				System.arraycopy(color1, 0, colorKey, color0.length, color1.length);
				colorModel = new IndexColorModel(1, 2, colorKey, 0, false);
			}

			// withSoftMask is false because any soft mask was already handled by the branch above;
			// only a stencil /Mask can change the alpha here.
			img = applyMasks(new BufferedImage(colorModel, raster, false, null), false);
		}
		}
		return img;

	}
	
	/**
	 * Draws the soft mask's data as a 1-bit image at the soft mask's size: each mask byte is
	 * unpacked as eight pixels, MSB first, with rows starting on byte boundaries.
	 */
	private BufferedImage buildOneBitWithMaskImage(){
		ByteBuffer st=stream.buffer;
		
		//Backing up the actual dimension
		int savedWidth=attributes.width;
		int savedHeight= attributes.height;
		
		//Switching to the soft mask's data and dimensions
		stream.buffer  = attributes.softMask.data.duplicate();
		// The unpacking below, and the raster sizes, all use these soft mask dimensions.
		attributes.width  = attributes.softMask.width;
		attributes.height  = attributes.softMask.height;
		// A duplicate has its own position, so rewinding it leaves the soft mask's own buffer
		// position unchanged.
		ByteBuffer stream1=stream.buffer;
			stream1.position(0);

			byte[] color0 = null;
			byte[] color1 = null;

			ByteBuffer lookupBuffer = this.attributes.colorSpace.lookup.buffer;
			byte[] b = new byte[lookupBuffer.limit()];
			lookupBuffer.position(0);
			lookupBuffer.get(b, 0, lookupBuffer.limit());
			BufferedImage img = null;
			// The base types and byte layouts are the same as in buildOneBitImage.
			if (this.attributes.colorSpace.baseType == 4) {
					color0 = new byte[] { b[0], b[0], b[0] };
					color1 = new byte[] { b[1], b[1], b[1] };
			} else if (attributes.colorSpace.baseType == 5) {
				img = new BufferedImage(attributes.width, attributes.height, BufferedImage.TYPE_3BYTE_BGR);
				color0 = new byte[] { (b[0]), (b[1]), (b[2]) };
				color1 = new byte[] { (b[3]), (b[4]), (b[5]) };
			}
			else if (attributes.colorSpace.baseType == 6) {
					color0 = new byte[3];
					int[] rgb=cmykToRgbInts(b[0], b[1],b[2], b[3]);
					color0[0] = (byte) rgb[0];
					color0[1] = (byte) rgb[1];
					color0[2] = (byte) rgb[2];
					rgb=cmykToRgbInts(b[4], b[5],b[6],b[7]);
					color1 = new byte[3];
					color1[0] = (byte) rgb[0];
					color1[1] = (byte) rgb[1];
					color1[2] = (byte) rgb[2];
				}
		
			int pixelIndex = 0;
			int bits = 0;
			byte[] bImage = new byte[attributes.width* attributes.height];
			stream1.position(0);
			
			// Unpack one bit per pixel; every row starts at a byte boundary
			try {
				for (int j = 0; j < attributes.height; j++) {
					int i = 0;
					while ((i < attributes.width) && (pixelIndex < (attributes.width * attributes.height))) {
						bits = (stream1.get() & 0xff);
						for (int k = 0x80, l = 7; l >= 0; l--) {
							if (i >= attributes.width) {
								i = 0;
								break;
							}
							bImage[pixelIndex] = (byte) ((bits & k) >> l);
							k = k / 2;
							pixelIndex++;
							i++;
						}
					}
				}
			} catch (BufferUnderflowException e) {
				
			}
			DataBuffer dataBuffer = new DataBufferByte(bImage, bImage.length);
			SampleModel sampleModel = new SinglePixelPackedSampleModel(
					DataBuffer.TYPE_BYTE, attributes.width, attributes.height, attributes.width, new int[] { 255 });
			WritableRaster raster = Raster.createWritableRaster(
					sampleModel, dataBuffer, null);
			IndexColorModel colorModel = null;
			byte[] colorKey;
			// colour1 is forced to white whatever the lookup held.
			for(int i=0;i<color1.length;i++){
				color1[i]=(byte)0xff;
				
			}
				// The palette is [white, colour0]: a 0 bit paints white and a 1 bit paints
				// colour0.
				colorKey = new byte[color1.length+color0.length];
				System.arraycopy(color1, 0, colorKey, 0, color1.length);
				System.arraycopy(color0, 0, colorKey, color1.length, color0.length);
				colorModel = new IndexColorModel(1, 2, colorKey, 0,false);
			img = new BufferedImage(colorModel, raster, false, null);
		
		//Resetting stream to actual and revert the dimension
		if(st != null)
		stream.buffer = st;
		// Width and height are restored unconditionally, while the buffer is put back only if
		// there was one to start with.
		attributes.width = savedWidth;
		attributes.height = savedHeight;
		
		return img;
	}

	/**
	 * Expands each index byte into its four lookup bytes, then hands the result to convertBuffer,
	 * which treats it as CMYK or DeviceN data.
	 */
	protected final BufferedImage buildFromLookup(){
		
		ByteBuffer st =stream.buffer;
		st.position(0);
		ByteBuffer palette = attributes.colorSpace.lookup.buffer;
		palette.position(0);
		int index = 0;
		int offset=0;
		// Four output bytes per stream byte: a width*height stream gives 4*width*height bytes.
		byte[] buff=new byte[st.limit()<<2];
		
		offset = 0;
		for(int i=0;i<st.limit();i++)
		{
			index = (st.get() & 0xff);
			// Each entry takes four bytes, so index 2 reads lookup bytes 8..11.
			int paletteOffset = (index << 2);
			palette.position(paletteOffset);
			palette.get(buff, offset, 4);
			offset += 4;
		}	
		ByteBuffer buffer1 = ByteBuffer.wrap(buff, 0, buff.length);
		// convertBuffer reads by absolute index, so buffer1's position doesn't matter.
		return convertBuffer(buffer1,attributes.width,attributes.height);
	}
	
	
	/**
	 * Splits the image height into strips of stripHeight, with the remainder last. For example,
	 * 250 with strips of 100 gives [100, 100, 50], 200 gives [100, 100], and height 0 gives an
	 * empty list. stripHeight must be positive; with 0 the loop never ends for any positive
	 * height.
	 */
	public void createImageHeightToPatches(int stripHeight){
		int sectionHeight = stripHeight;
		int remImageHeight = attributes.height;
		
		patches=new ArrayList();
		
		// The strict comparison lets an exact final strip be added by the check below, rather than
		// leaving a zero-height strip.
		while(remImageHeight - sectionHeight > 0)
		{
			patches.add(new Integer(sectionHeight));		
			remImageHeight -= sectionHeight;
		}
		if(remImageHeight != 0)
		{
			patches.add(new Integer(remImageHeight));
		}
		
	}
	protected  BufferedImage createPatchImage(int index){
		return null;
	}
	/**
	 * Reads a sample of bpc bits at the bit offset; samples past the end of the data read as 0.
	 */
	private static int sample(ByteBuffer data, long bit, int bpc) {
		// bit is an offset in bits from the start of data, so pos is the byte that holds the
		// sample.
		int pos = (int) (bit >> 3);
		// A 16-bit sample needs pos+1 as well; any sample whose bytes fall outside the limit reads
		// as 0.
		if (pos + (bpc > 8 ? 1 : 0) >= data.limit()) {
			return 0;
		}
		if (bpc == 8) {
			return data.get(pos) & 0xff;
		}
		if (bpc == 16) {
			return ((data.get(pos) & 0xff) << 8) | (data.get(pos + 1) & 0xff);
		}
		// For depths below 8, shifts the sample down to the low bits and masks it. For bpc 2 and
		// bit 10, pos is 1, the shift is 8-2-2=4, and bits 5..4 of byte 1 are returned. Such a
		// sample never crosses a byte, because offsets are multiples of bpc and rows are
		// byte-aligned.
		return ((data.get(pos) & 0xff) >> (8 - bpc - (int) (bit & 7))) & ((1 << bpc) - 1);
	}

	/**
	 * Builds the image from samples of any depth in a non-indexed colour space, or an image mask in
	 * maskColor: rows start on byte boundaries, the first row is the top one. /Decode, the colour key
	 * /Mask, the stencil /Mask and the /SMask are applied.
	 */
	protected final BufferedImage buildFromSamples(ByteBuffer data) {
		// bpc is expected to be 1, 2, 4, 8 or 16, the depths sample can read; max is the largest
		// raw value, e.g. 255 for 8 bits.
		int width = attributes.width;
		int height = attributes.height;
		int bpc = attributes.bitsPerComponent;
		float max = (1 << bpc) - 1;
		// For an image mask, only painted pixels are set; every other pixel stays 0, which is
		// fully transparent in TYPE_INT_ARGB.
		if (attributes.imageMask) {
			// Decode [0 1]: a 0 sample paints, [1 0]: a 1 sample paints
			int paint = (attributes.decode != null && attributes.decode[0] > attributes.decode[1]) ? 1 : 0;
			// opaque: the page draws images with the fill alpha
			int color = 0xff000000 | (attributes.maskColor != null ? attributes.maskColor : Color.BLACK).getRGB();
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
			// Each row occupies width bits rounded up to a byte, so width 10 gives 16 bits and
			// pixel (3,1) is at bit 19.
			long stride = (width + 7) / 8 * 8L;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Writes straight into the DataBufferInt array, index y*width+x.
					if (sample(data, y * stride + x, 1) == paint) {
						pixels[y * width + x] = color;
					}
				}
			}
			return image;
		}
		PdfViewerColorspace cs = attributes.colorSpace;
		// Plain 8-bit data of colourSpaceType 3, with no decode or mask, goes to convertBuffer,
		// which applies the soft mask itself.
		if (cs.colorSpaceType == 3 && bpc == 8 && attributes.decode == null && attributes.mask == null) {
			return convertBuffer(data, width, height);
		}
		int n = cs.numComponents;
		float[] decode = attributes.decode;
		// The default decode is [0 1] for each component.
		if (decode == null) {
			decode = new float[2 * n];
			for (int i = 0; i < n; i++) {
				decode[2 * i + 1] = 1;
			}
			// Lab replaces that default with 0..100 for L and the space's own range for a and b.
			if (cs instanceof PdfViewerColorspaceLab) {
				float[] range = ((PdfViewerColorspaceLab) cs).range;
				decode = new float[] { 0, 100, range[0], range[1], range[2], range[3] };
			}
		}
		int[] key = attributes.mask != null ? attributes.mask.colorKeyRange : null;
		BufferedImage image = new BufferedImage(width, height, key != null ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		// Row stride in bits, rounded up to a whole byte: width 5, three components at 4 bits is
		// 60 bits, so 64.
		long stride = ((long) width * n * bpc + 7) / 8 * 8;
		int[] raw = new int[n];
		float[] comps = new float[n];
		// Colours of spaces that need a conversion are kept by their raw samples
		HashMap cache = new HashMap();
		// The raw samples are packed into one long key, so caching is used only while n*bpc bits
		// fit without overflow.
		boolean cacheable = n * bpc < 64;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Components of a pixel are adjacent, so component i is at bit + i*bpc.
				long bit = y * stride + (long) x * n * bpc;
				long packed = 0;
				boolean keyed = key != null;
				for (int i = 0; i < n; i++) {
					raw[i] = sample(data, bit + (long) i * bpc, bpc);
					// Maps a raw sample linearly from 0..max to the decode range: raw 128 at 8
					// bits with [0 1] gives 128/255, about 0.502.
					comps[i] = decode[2 * i] + raw[i] * (decode[2 * i + 1] - decode[2 * i]) / max;
					// packed concatenates the raw samples, so two pixels with the same samples get
					// the same cache key.
					packed = (packed << bpc) | raw[i];
					// A pixel is keyed only if every component lies within its inclusive key
					// range; a key array shorter than 2*n means no pixel is keyed.
					if (keyed && (2 * i + 1 >= key.length || raw[i] < key[2 * i] || raw[i] > key[2 * i + 1])) {
						keyed = false;
					}
				}
				int rgb;
				// Gray (types 1 and 16) with one component, and RGB (types 2 and 17) with three,
				// are converted directly after clamping; every other space goes through toRgb and
				// the cache.
				if ((cs.colorSpaceType == 1 || cs.colorSpaceType == 16) && n == 1) {
					int g = Math.round(PdfViewerColorspace.clamp(comps[0]) * 255);
					rgb = (g << 16) | (g << 8) | g;
				} else if ((cs.colorSpaceType == 2 || cs.colorSpaceType == 17) && n == 3) {
					rgb = (Math.round(PdfViewerColorspace.clamp(comps[0]) * 255) << 16)
							| (Math.round(PdfViewerColorspace.clamp(comps[1]) * 255) << 8)
							| Math.round(PdfViewerColorspace.clamp(comps[2]) * 255);
				} else {
					// Only colours produced by toRgb are cached; the direct gray and RGB cases are
					// cheap enough to recompute.
					Long k = cacheable ? Long.valueOf(packed) : null;
					Integer cached = cacheable ? (Integer) cache.get(k) : null;
					if (cached != null) {
						rgb = cached.intValue();
					} else {
						float[] c = cs.toRgb(comps);
						rgb = (Math.round(c[0] * 255) << 16) | (Math.round(c[1] * 255) << 8) | Math.round(c[2] * 255);
						if (cacheable) {
							cache.put(k, Integer.valueOf(rgb));
						}
					}
				}
				// A keyed pixel is stored as 0, transparent in the ARGB image. Others get alpha
				// 0xff, which TYPE_INT_RGB ignores.
				pixels[y * width + x] = keyed ? 0 : (0xff000000 | rgb);
			}
		}
		// withSoftMask is true here because no earlier step used the soft mask.
		return applyMasks(image, true);
	}

	/**
	 * Multiplies the alpha of the image by the stencil /Mask and, when withSoftMask, by the /SMask.
	 */
	protected final BufferedImage applyMasks(BufferedImage image, boolean withSoftMask) {
		// With no soft mask to apply and no stencil, the image is returned unchanged instead of
		// being copied.
		boolean soft = withSoftMask && attributes.softMask != null;
		BufferedImage stencil = null;
		if (attributes.mask != null && attributes.mask.stencil != null) {
			stencil = attributes.mask.stencil.constructImage();
		}
		// From this point on, the result is always a new ARGB copy.
		if (!soft && stencil == null) {
			return image;
		}
		int width = image.getWidth();
		int height = image.getHeight();
		BufferedImage masked = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// a gray image's sample as it is: getRGB would convert it from linear gray
				int argb = image.getType() == BufferedImage.TYPE_BYTE_GRAY ? 0xff000000 | image.getRaster().getSample(x, y, 0) * 0x010101
						: image.getRGB(x, y);
				// The starting alpha is the pixel's own, so keyed-out pixels stay transparent
				// whatever the masks hold.
				int alpha = argb >>> 24;
				if (soft) {
					// Nearest-neighbour mapping into the soft mask: one byte per sample,
					// row-major, read by absolute index so its position is untouched. The data
					// must hold softMask.width*softMask.height bytes.
					int sx = x * attributes.softMask.width / width;
					int sy = y * attributes.softMask.height / height;
					alpha = alpha * (attributes.softMask.data.get(sy * attributes.softMask.width + sx) & 0xff) / 255;
				}
				if (stencil != null) {
					// Alphas multiply: 255 with a soft mask of 128 gives 128, and a stencil alpha
					// of 0 then gives 0.
					alpha = alpha * (stencil.getRGB(x * stencil.getWidth() / width, y * stencil.getHeight() / height) >>> 24) / 255;
				}
				masked.setRGB(x, y, (alpha << 24) | (argb & 0xffffff));
			}
		}
		return masked;
	}
}
