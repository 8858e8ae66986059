package pdf;

/** A PDF file opened to check it can be read (with its password, for a protected one). */
public interface PdfDocument {
    int OK = 0;
    /** The file is protected and the password given does not open it. */
    int ERROR_PASSWORD = 1;
    /** The file could not be read as a PDF. */
    int ERROR_FILE = 2;

    /** Opens the PDF at path (a file path or file: URL); OK, ERROR_PASSWORD or ERROR_FILE. */
    int open(String path, String password);

    int getPageCount();

    void close();
}
