package com.brinemex.pdfone;

import com.brinemex.pdfone.filters.PdfAscii85Filter;
import com.brinemex.pdfone.filters.PdfAsciiHexFilter;
import com.brinemex.pdfone.filters.PdfFlateFilter;
import com.brinemex.pdfone.filters.PdfLZWDecoder;
import com.brinemex.pdfone.filters.PdfRunLengthFilter;
import com.brinemex.pdfone.graphics.PdfBrush;
import java.awt.Font;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

class PdfTokenProcessor implements Runnable {

    private static int defaultFive = 5;
    private static int defaultSix = 6;
    private PdfDocument document;
    protected PdfPage page;
    private PdfViewerObjectBuffer objectBuffer;
    private PdfTokenizer tokenizer;
    /**
     * Page-level resources, used as the fallback when no form-level dictionary on resourceStack
     * defines a name.
     */
    private HashMap resourceMap;
    /**
     * Resource dictionaries of nested forms, with the innermost on top.
     */
    private Stack resourceStack;
    private Font font;
    protected PdfBrush brush;
    /**
     * Array colorspaces keyed by their object number.
     */
    private Map colorspaceCache;
    /**
     * 32768 bytes, i.e. 32 KiB.
     */
    private static int bufferSize = 32768;
    private Object errorContext = null;
    private PdfRenderErrorHandler errorHandler = null;

    /**
     * The first resource dictionary becomes the working map. Later ones are merged into it through
     * the document rather than replacing it. Non-dictionary or missing resources are ignored.
     */
    private void setResources(PdfObject resourceObject) throws IOException,
            PdfException {

        PdfObject resources = resolveObject(resourceObject);
        if ((resources == null) || !(resources instanceof PdfDict)) {
            return;
        }

        if (resourceMap == null) {
            resourceMap = (HashMap) ((PdfDict) resources).entries;
        } else {
            document.mergeResources((PdfDict) resources,
                    new PdfDict(resourceMap), document);
        }

    }

    /**
     * Finds the dictionary that defines resName under resType. It searches from the top of the
     * stack, so the innermost form's resources win over outer ones. If nothing matches, it falls
     * back to the page-level map, and returns null only when that map is unset too.
     */
    private PdfDict findResourceOwner(PdfName resType, PdfName resName)
            throws IOException, PdfException {

        if (resourceStack.isEmpty()) {
            if (resourceMap != null) {
                return new PdfDict(resourceMap);
            }
            return null;
        }

        for (int i = resourceStack.size() - 1; i >= 0; i--) {
            PdfDict resource = (PdfDict) resourceStack.get(i);
            PdfObject resourceObject = resolveObject(resource.getValue(resType));
            if (resourceObject == null) {
                continue;
            }

            if ((resourceObject instanceof PdfDict)) {
                PdfDict resObjects = (PdfDict) resourceObject;

                if (resObjects.entries.containsKey(resName)) {
                    return resource;
                }
            }
        }

        if (resourceMap != null) {
            return new PdfDict(resourceMap);
        }

        return null;
    }

    private void processXObject(PdfStream xObjectStream)
            throws PdfException, IOException {

        PdfDict dict = xObjectStream.dictionary;
        Map map = dict.entries;
        PdfName type = (PdfName) map.get(new PdfName(
                "Subtype"));

        // getName() is compared together with its leading slash. Subtypes other than Form and
        // Image are ignored.
        if (type.getName().equalsIgnoreCase("/Form")) {
            boolean needResPop = false;

            // Push the local resource dictionary to the resource stack
            PdfObject resources = resolveObject(dict.getValue(
                    new PdfName("Resources")));

            // needResPop is true only when this call pushed a dictionary, so the flag handed to
            // the tokenizer matches the stack depth.
            if ((resources != null) && (resources instanceof PdfDict)) {
                needResPop = true;
                resourceStack.push(resources);
            }

            // The stream must be decoded before its buffer is read as content operators.
            applyFilters(xObjectStream);

            ByteBuffer commandBuffer = xObjectStream.buffer;

            PdfObject matrix = resolveObject(dict.getValue(
                    new PdfName("Matrix")));
            PdfObject clipRect = resolveObject(dict.getValue(
                    new PdfName("BBox")));


            // A missing or null Matrix parses the form as plain content, with no transform and no
            // BBox clip.
            if ((matrix == null) || (matrix instanceof PdfNull)) {
                tokenizer.parseContent(commandBuffer, needResPop);
            } else {
                tokenizer.parseFormContent(commandBuffer, matrix, clipRect,
                        needResPop);
            }

        } else if (type.getName().equalsIgnoreCase("/Image")) {
            processImage(xObjectStream, false);
        }

    }

    private void processImage(PdfStream iStream, boolean isInlineImage)
            throws IOException, PdfException {

        PdfViewerImageAttributues[] imageAttr = new PdfViewerImageAttributues[1];
        imageAttr[0] = new PdfViewerImageAttributues(iStream, this,
                isInlineImage);

        // The last filter code decides the image type
        switch (imageAttr[0].filterCodes[imageAttr[0].filterCodes.length - 1]) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            sendToViewer(new PdfViewerImageType1(imageAttr[0]));
            break;
        case 6:
            sendToViewer(new PdfViewerImageTypeDCT(imageAttr[0]));
            break;
        case 7:
            sendToViewer(new PdfViewerImageTypeCCITT(imageAttr[0]));
            break;
        case 8:
            sendToViewer(new PdfViewerImageTypeJPX(imageAttr[0]));
            break;
        case 9:
        default:
            break;
        }
    }

    private PdfViewerImage createImage(PdfStream iStream) throws IOException,
            PdfException {

        PdfViewerImageAttributues imageAttr =
                new PdfViewerImageAttributues(iStream, this, true);
        // Unlike processImage, every code except DCT and CCITT becomes a plain image here,
        // including JPX and JBIG2.
        if (imageAttr.filterCodes[imageAttr.filterCodes.length - 1] == 6) {
            return new PdfViewerImageTypeDCT(imageAttr);
        } else if (imageAttr.filterCodes[imageAttr.filterCodes.length - 1] == 7) {
            return new PdfViewerImageTypeCCITT(imageAttr);
        } else {
            return new PdfViewerImageType1(imageAttr);
        }
    }

    protected final PdfViewerColorspace getColorspace(Object colorSpaceObject)
            throws IOException, PdfException {

        PdfViewerColorspace colorspace = null;

        // If the colorspace is an array use the first element of the array to
        // determine the colorspace.
        if (colorSpaceObject instanceof PdfName) {
            colorspace = new PdfViewerColorspace(colorSpaceObject,
                            this);
        } else if (colorSpaceObject instanceof PdfArray) {
            // The cache is created lazily on the first array colorspace. Named colorspaces are
            // never cached.
            if (colorspaceCache != null) {
                if ((colorSpaceObject instanceof PdfArray) &&
                        (colorspaceCache.containsKey(
                                        ((PdfObject) colorSpaceObject)
                                                .objectNumber))) {
                    colorspace = (PdfViewerColorspace)
                            colorspaceCache.get(((PdfObject)
                                    colorSpaceObject).objectNumber);
                    return colorspace;
                }
            } else {
                colorspaceCache = new HashMap();
            }

            PdfArray colorspaceArray = (PdfArray) colorSpaceObject;

            // The first array element must be a PdfName. The device families use only that name
            // and ignore the rest of the array.
            String colorspaceType = ((PdfName)
                            colorspaceArray.getList().get(0)).getString();

            if (colorspaceType.equals("DeviceGray")
                    || colorspaceType.equals("G")) {
                colorspace = new PdfViewerColorspace(
                        (PdfName) colorspaceArray.getList().get(0), this);
            } else if (colorspaceType.equals("DeviceRGB")
                    || colorspaceType.equals("RGB")) {
                colorspace = new PdfViewerColorspace(
                        (PdfName) colorspaceArray.getList().get(0), this);
            } else if (colorspaceType.equals("DeviceCMYK")
                    || colorspaceType.equals("CMYK")) {
                colorspace = new PdfViewerColorspace(
                        (PdfName) colorspaceArray.getList().get(0), this);
            } else if (colorspaceType.equals("Indexed")
                    || colorspaceType.equals("I")) {
                colorspace = new PdfViewerColorspaceIndexed(
                        colorSpaceObject, this);
            } else if (colorspaceType.equals("ICCBased")) {
                colorspace = new PdfViewerColorspaceICCBased(colorSpaceObject, this);
            } else if (colorspaceType.equals("DeviceN")) {
                colorspace = new PdfViewerColorspaceDeviceN(colorSpaceObject,
                                        this);
            } else if (colorspaceType.equals("Separation")) {
                colorspace = new PdfViewerColorspaceSeperation(
                        colorSpaceObject, this);
            } else if (colorspaceType.equals("CalRGB")) {
                colorspace = new PdfViewerColorspaceCalRGB(colorSpaceObject,
                        this);
            } else if (colorspaceType.equals("CalGray")) {
                colorspace = new PdfViewerColorspaceCalGray(colorSpaceObject,
                        this);
            } else if (colorspaceType.equals("Lab")) {
                colorspace = new PdfViewerColorspaceLab(colorSpaceObject, this);
            } else if (colorspaceType.equals("Pattern")) {
                colorspace = new PdfViewerColorspacePattern(colorSpaceObject, this);
            }

            // Only arrays with a non-zero object number are stored. An unrecognised family stores
            // null under that number.
            if (colorspaceArray.objectNumber != 0) {
                colorspaceCache.put(new Integer(colorspaceArray.objectNumber),
                        colorspace);
            }
        }

        // Objects that are neither a PdfName nor a PdfArray give null.
        return colorspace;
    }

    protected final void applyFilters(PdfStream imageStream) throws IOException,
            PdfException {

        PdfObject filter = (PdfObject) imageStream.dictionary.entries.get(
                new PdfName("Filter"));
        // A stream with no Filter entry is left untouched.
        if (filter != null) {
            decodeWithFilters(getFilterCodes(filter), imageStream);
        }
    }

    /**
     * Code table: 0 unknown, 1 Flate, 2 ASCII85, 3 LZW, 4 RunLength, 5 ASCIIHex, 6 DCT, 7 CCITT, 8
     * JPX, 9 JBIG2. A filter that is neither a name nor an array gives {0}, and an empty array
     * gives an empty result. Array elements must be PdfName.
     */
    protected static int[] getFilterCodes(Object filter) throws IOException,
            PdfException {
        int[] code = new int[1];
        if (filter instanceof PdfName) {
            String filterName = ((PdfName) filter).getString();
            if (filterName.equals("FlateDecode") ||
                    filterName.equals("Fl")) {
                code[0] = 1;
            } else if (filterName.equals("DCTDecode") ||
                    filterName.equals("DCT")) {
                code[0] = 6;
            } else if (filterName.equals("ASCII85Decode") ||
                    filterName.equals("A85")) {
                code[0] = 2;
            } else if (filterName.equals("LZWDecode") ||
                    filterName.equals("LZW")) {
                code[0] = 3;
            } else if (filterName.equals("RunLengthDecode") ||
                    filterName.equals("RL")) {
                code[0] = 4;
            } else if (filterName.equals("ASCIIHexDecode") ||
                    filterName.equals("AHx")) {
                code[0] = 5;
            } else if (filterName.equals("CCITTFaxDecode") ||
                    filterName.equals("CCF")) {
                code[0] = 7;
            } else if (filterName.equals("JBIG2Decode")) {
                code[0] = 9;
            } else if (filterName.equals("JPXDecode")) {
                code[0] = 8;
            } else {
                code[0] = 0;
            }
        } else if (filter instanceof PdfArray) {
            PdfArray filterArray = (PdfArray) filter;
            List filters = filterArray.getList();
            code = new int[filters.size()];
            for (int i = 0; i < filters.size(); i++) {
                String filterName = ((PdfName) filters.get(i))
                        .getString();
                if (filterName.equals("FlateDecode") ||
                        filterName.equals("Fl")) {
                    code[i] = 1;
                } else if (filterName.equals("LZWDecode") ||
                        filterName.equals("LZW")) {
                    code[i] = 3;
                } else if (filterName.equals("RunLengthDecode") ||
                        filterName.equals("RL")) {
                    code[i] = 4;
                } else if (filterName.equals("DCTDecode") ||
                        filterName.equals("DCT")) {
                    code[i] = 6;
                } else if (filterName.equals("ASCII85Decode") ||
                        filterName.equals("A85")) {
                    code[i] = 2;
                } else if (filterName.equals("ASCIIHexDecode") ||
                        filterName.equals("AHx")) {
                    code[i] = 5;
                } else if (filterName.equals("CCITTFaxDecode") ||
                        filterName.equals("CCF")) {
                    code[i] = 7;
                } else if (filterName.equals("JBIG2Decode")) {
                    code[i] = 9;
                } else if (filterName.equals("JPXDecode")) {
                    code[i] = 8;
                } else {
                    code[i] = 0;
                }
            }
        }
        return code;
    }

    protected static void decodeWithFilters(int[] filterCodes,
            PdfStream imageStream) throws IOException, PdfException {

        // Filters are applied in array order. Codes 6-9 are skipped here and left to the image
        // classes, which see them through filterCodes.
        for (int i = 0; i < filterCodes.length; i++) {
            switch (filterCodes[i]) {
            case 0:
                // An unknown filter stops the chain, leaving the stream decoded only up to that
                // point.
                return;
            case 1:
                // Flate and LZW rewrite the stream in place, while the other filters replace its
                // buffer.
                PdfFlateFilter.decompress(imageStream);
                break;
            case 2:
                imageStream.setBuffer(PdfAscii85Filter.decode(imageStream
                        .buffer));
                break;
            case 3:
                PdfLZWDecoder decoder = new PdfLZWDecoder(imageStream);
                decoder.decompress();
                break;
            case 4:
                imageStream.setBuffer(PdfRunLengthFilter.decode(imageStream.buffer));
                break;
            case 5:
                imageStream.setBuffer(PdfAsciiHexFilter.decode(imageStream
                        .buffer));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Strips one outer bracket pair and splits on single spaces, so "[1 0 0 1]" gives {1, 0, 0,
     * 1}. A token that fails to parse becomes 0. A double space yields an empty token, and "[]"
     * gives {0} rather than an empty array.
     */
    private static float[] parseFloatArray(String floatString) {

        int index = floatString.indexOf('[');
        if (index != -1) {
            floatString = floatString.substring(index + 1);
        }

        index = floatString.lastIndexOf(']');
        if (index != -1) {
            floatString = floatString.substring(0, index);
        }

        floatString = floatString.trim();
        String decode[] = floatString.split(" ");

        float result[] = new float[decode.length];
        for (int i = 0; i < decode.length; i++) {
            try {
                result[i] = Float.parseFloat(decode[i]);
            } catch (NumberFormatException e) {
                result[i] = 0;
            }
        }
        return result;
    }

    /**
     * This is the inverse of parseFloatArray: {1.0f, 2.5f} gives "[1.0 2.5]", an empty array gives
     * "[]", and null gives null.
     */
    private static String floatArrayToString(float[] value) {

        if (value == null) {
            return null;
        }

        String result = "[]";
        if (value.length > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("[");
            for (int i = 0; i < value.length; i++) {
                if (i == value.length - 1) {
                    buffer.append(String.valueOf(value[i]));
                } else {
                    buffer.append(String.valueOf(value[i])).append(" ");
                }
            }
            buffer.append("]");
            result = buffer.toString();
        }
        return result;
    }

    /**
     * Copies min(old length, newLength) entries and fills the rest with Integer.MIN_VALUE. For
     * example, {3, 5} resized to 4 gives {3, 5, MIN_VALUE, MIN_VALUE}, and resized to 1 gives {3}.
     */
    private static int[] resizeIntArray(int[] newDashArray, int newLength) {

        int dashArray[] = new int[newLength];
        for (int i = 0; i < newLength; i++) {
            dashArray[i] = Integer.MIN_VALUE;
        }

        if (newDashArray.length > newLength) {
            for (int i = 0; i < newLength; i++) {
                dashArray[i] = newDashArray[i];
            }
        } else if (newDashArray.length < newLength) {
            for (int i = 0; i < newDashArray.length; i++) {
                dashArray[i] = newDashArray[i];
            }
        } else {
            for (int i = 0; i < newLength; i++) {
                dashArray[i] = newDashArray[i];
            }
        }

        return dashArray;
    }

    private PdfObject resolveObject(PdfObject object) throws IOException,
            PdfException {
        // page must be set before any resource or stream lookup, since resolution goes through its
        // document's reader.
        return page.document.reader.resolve(object);
    }

    boolean active = true;

    /**
     * This only clears the flag and does not interrupt work already in progress.
     */
    protected final void stop() {
        active = false;
    }

    /**
     * Sends object to {@link com.brinemex.pdfone.PdfViewerObjectBuffer#add(Object)}
     */
    private void sendToViewer(Object o) {
        // Without an object buffer, built objects are silently dropped.
        if(objectBuffer != null) {
            objectBuffer.add(o);
        }
    }

    /**
     * Synchronized so that reports from several threads reach the handler one at a time. With no
     * handler set, the trace is printed instead.
     */
    protected final synchronized void handleError(Throwable e){

        if(errorHandler != null){
            errorHandler.onRenderError(errorContext, e);
        }else{
            e.printStackTrace();
        }

    }

    protected final void finish() {
        tokenizer.finish();
    }

    private static void noOp(){}
}
