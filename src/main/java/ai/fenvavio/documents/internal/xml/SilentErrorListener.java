package ai.fenvavio.documents.internal.xml;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/** A transform error listener that prints nothing: warnings are ignored, errors are thrown. */
final class SilentErrorListener implements ErrorListener {

    @Override
    public void warning(TransformerException exception) {
        // A warning does not stop the transform and is not printed.
    }

    @Override
    public void error(TransformerException exception) throws TransformerException {
        // Rethrowing makes a recoverable error end the transform call instead of letting it carry
        // on.
        throw exception;
    }

    @Override
    public void fatalError(TransformerException exception) throws TransformerException {
        // A fatal error is rethrown unchanged, so the caller sees the transformer's own exception.
        throw exception;
    }
}
