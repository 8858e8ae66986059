package tests.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.pdfform.PdfFormData;
import app.util.FormFieldSvgConverter;

/**
 * The fields of a PDF form, as the server describes a page's form (each field keyed by its type),
 * become the SVG of signature fields: a text area for text and dropdowns, one image per box for
 * check boxes and radio buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfFormFieldSvgTest {

    private static final String FORM = "{\"data\":{\"pages\":[{\"fields\":["
            + "{\"SingleLineText\":{\"pdfFormFieldSpecifics\":[{\"name\":\"City & zip\",\"x\":10.5,\"y\":20,"
            + "\"width\":100,\"height\":12,\"flags\":2}]}},"
            + "{\"MultiSelection\":{\"pdfFormFieldSpecifics\":["
            + "{\"name\":\"pets\",\"exportValue\":\"cat\",\"x\":1,\"y\":2,\"width\":8,\"height\":8},"
            + "{\"name\":\"pets\",\"exportValue\":\"dog\",\"x\":1,\"y\":12,\"width\":8,\"height\":8}]}},"
            + "{\"Signature\":{\"pdfFormFieldSpecifics\":[{\"x\":0,\"y\":0,\"width\":50,\"height\":20}]}}"
            + "]}]}}";

    @Test
    public void formFieldsBecomeSignatureFieldSvg() {
        PdfFormData form = new Gson().fromJson(FORM, PdfFormData.class);
        List<PdfFormData.FieldSpecificMap> fields = form.getData().getPages().get(0).getFields();
        assertEquals("SingleLineText", fields.get(0).getType());

        List<FormFieldSvgConverter.SignatureFieldData> text = FormFieldSvgConverter.Companion.getFieldData(fields.get(0));
        assertEquals(1, text.size());
        assertEquals(90, text.get(0).getDataType());
        String svg = text.get(0).getSvgTag();
        assertTrue(svg, svg.startsWith("<textArea x=\"10.500000\" y=\"20.000000\" width=\"100.000000\" height=\"12.000000\""));
        assertTrue(svg, svg.contains("fieldFlags=\"2\" fromPDFForm=\"1\" fieldName=\"City &amp; zip\""));

        List<FormFieldSvgConverter.SignatureFieldData> boxes = FormFieldSvgConverter.Companion.getFieldData(fields.get(1));
        assertEquals(2, boxes.size());
        assertEquals(100, boxes.get(1).getDataType());
        assertTrue(boxes.get(1).getSvgTag(), boxes.get(1).getSvgTag().contains("fieldExportValue=\"dog\" xlink:href=\"\" sign-checkbox-value=\"0\" />"));

        // a signature field of the form is not turned into a field here
        assertEquals(null, FormFieldSvgConverter.Companion.getFieldData(fields.get(2)));
    }
}
