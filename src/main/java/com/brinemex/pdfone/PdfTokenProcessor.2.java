package com.brinemex.pdfone;
import com.brinemex.pdfone.graphics.PdfBrush;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

class PdfTokenProcessor implements Runnable{

	protected PdfPage page;
	private PdfTokenizer tokenizer;
	private Hashtable resourceTable;
	private int fieldCount;
	protected PdfBrush brush;
	boolean active=true;
	
	/**
	 * Wraps the field's appearance content in its own graphics state and pushes it into the
	 * tokenizer. Nothing is pushed if the stream, the field rect or the BBox is missing.
	 */
	private synchronized void applyFieldAppearance(PdfFormField field, PdfStream appearanceStream)throws IOException, PdfException{
		String resourceName = null;
		PdfObject dictObj;
		PdfArray matrixArray;
		PdfArray rectArray;
		PdfArray bboxArray;
		if(appearanceStream == null)
			return;
		PdfDict appearanceDict = appearanceStream.dictionary;
		dictObj = appearanceDict.getValue(new PdfName("Resources"));
		//Name-ResourceKey mapping needs to be maintained only if 'Resources' is not null
		if(!PdfNull.isNull(dictObj)){
			// The key is unique per processor because fieldCount only grows when a Resources entry
			// is registered.
			resourceName = "FIELD_INDEX_" + String.valueOf(fieldCount);
			resourceTable.put(resourceName, dictObj);
			fieldCount++;
		}
		
		ByteBuffer byteBuffer = appearanceStream.buffer;
		byte[] streamContent = new byte[byteBuffer.limit()];
		byteBuffer.get(streamContent,0,byteBuffer.limit());
		String contentString = new String(streamContent);
		contentString.getBytes();
		
		if((rectArray = field.rect)== null)
			return;
		if((bboxArray = getArray(appearanceDict, new PdfName("BBox"))) == null)
			return;

		// Only the signs of the third and fourth BBox entries are used, so BBox needs at least
		// four numbers.
		float bbWidth = ((PdfNumber)bboxArray.getList().get(2)).getFloat();
		float bbHeight = ((PdfNumber)bboxArray.getList().get(3)).getFloat();

		matrixArray = getArray(appearanceDict, new PdfName("Matrix"));
		float curX;
		float curY;
		float r0;
		float r1;
		float r2;
		float r3;
		
		r0 = ((PdfNumber)rectArray.getList().get(0)).getFloat();
		r1 = ((PdfNumber)rectArray.getList().get(1)).getFloat();
		r2 = ((PdfNumber)rectArray.getList().get(2)).getFloat();
		r3 = ((PdfNumber)rectArray.getList().get(3)).getFloat();

		// Picks the rect corner that becomes the content origin: the larger coordinate if the
		// matching BBox entry is negative, else the smaller. For example, rect [100 200 50 20]
		// with positive BBox entries gives origin (50, 20).
		if(bbWidth < 0)
			curX = Math.max(r0, r2);
		else
			curX = Math.min(r0, r2);
		if(bbHeight < 0)
			curY = Math.max(r1, r3);
		else
			curY = Math.min(r1, r3);

		String translate = "1 0 0 1 "+String.valueOf(curX)+" "+String.valueOf(curY)+" cm";

		// For scaling the widget annotations, appropriate matrix applied explicitly
		byte[] matrix = null;
		if(matrixArray != null && matrixArray instanceof PdfArray){
			String matrixString = "";
			List matrixList=matrixArray.getList();
			if(matrixList.size()>0){
				Iterator i=matrixList.iterator();
				while(i.hasNext())
				{
					Object o=i.next();
					matrixString+=o;
				}
				matrixString+=" cm" ;
			}
			matrix = matrixString.trim().getBytes();
		}
		//transform 'contentString' into byte array.
		ByteArrayOutputStream byteDataBuffer = new ByteArrayOutputStream();
		// PushFieldResources must come before the outer q and PopFieldResources after the final Q,
		// so the field's resources apply only to its own content.
		if(resourceName != null){
			String resourcePush = resourceName + " PushFieldResources ";
			byte[] resourceByte = resourcePush.getBytes();
			byteDataBuffer.write(resourceByte,0,resourceByte.length);
		}
		// Using q/Q keeps the translation from leaking into the rest of the page content.
		byteDataBuffer.write((int)'q');
		byteDataBuffer.write((int)' ');
		byteDataBuffer.write(translate.getBytes());
		byteDataBuffer.write((int)' ');
		// The Matrix gets its own nested q/Q, and it is closed before the outer Q.
		if(matrix != null){
			byteDataBuffer.write((int)'q');
			byteDataBuffer.write((int)' ');
			byteDataBuffer.write(matrix);
			byteDataBuffer.write((int)' ');
		}
		byteDataBuffer.write(contentString.trim().getBytes());
		byteDataBuffer.write((int)' ');
		if(matrix != null){
			byteDataBuffer.write((int)'Q');
			byteDataBuffer.write((int)' ');
		}
		byteDataBuffer.write((int)'Q');
		if(resourceName != null){
			String resourceStackNuance = " PopFieldResources";
			byte[] resourceStackNuanceByte = resourceStackNuance.getBytes();
			byteDataBuffer.write(resourceStackNuanceByte,0,resourceStackNuanceByte.length);
		}
		byteDataBuffer.flush();
		tokenizer.pushContent(byteDataBuffer.toByteArray());
	}
	
	private PdfArray getArray(PdfDict dict,PdfName name) throws IOException, PdfException{
		PdfObject temp;
		if((temp = resolveObject(dict.getValue(name))) != null && temp instanceof PdfArray)
			return (PdfArray)temp;
		else
			return null;
	}
	private PdfStream getAppearanceStream(PdfDict fieldDict, PdfName stateName) throws IOException, PdfException{
		PdfObject apDictRef,asCatRef, appearanceRef;

		if((apDictRef = resolveObject(fieldDict.getValue(new PdfName("AP"))))!= null && apDictRef instanceof PdfDict)
		{
			appearanceRef = null;
			// For "N" the stream is read directly from AP. Any other state name is looked up
			// inside the AP /N dictionary.
			if(stateName.getString().equals("N")){
				appearanceRef = resolveObject(((PdfDict)apDictRef).getValue(stateName));
			}
			else
			{
				if((asCatRef = resolveObject(((PdfDict)apDictRef).getValue(new PdfName("N")))) != null && asCatRef instanceof PdfDict){
					appearanceRef = resolveObject(((PdfDict)asCatRef).getValue(stateName));
				}
				else{
					return null;
				}
			}
			if(appearanceRef != null && appearanceRef instanceof PdfStream){
				return (PdfStream)appearanceRef;
			}
		}
		return null;	
	}
	
}
