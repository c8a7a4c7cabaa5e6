/*
 * Splits an absolute path into segments, checks each against a name pattern and the session's
 * namespaces, and joins them back into the form the store keys on. The other queries report on
 * segments as written, such as a prefix or a "." or "..", without resolving them.
 */
package oracle.jcr.impl;

import java.util.*;
import java.util.regex.*;

import javax.jcr.RepositoryException;

/**
 * An absolute path; toString() is its stored form: no "[1]", and "" for the root.
 */
public class Path {

    /**
     * A segment is an optional prefix without whitespace plus a colon, then a name without / : [ ]
     * * | or quotes, then an optional index of 1 or more. So "jcr:xmltext" and "b[2]" match, while
     * "b[0]" and "" do not.
     */
    private static final Pattern SEGMENT = Pattern.compile(
            "(?:([^/:\\[\\]*|'\"\\s]+):)?[^/:\\[\\]*|'\"]+(?:\\[[1-9][0-9]*\\])?");

    private final List<String> m_Segments;

    private final OracleSessionImpl m_Session;

    private Path(List<String> segments, OracleSessionImpl session) {
        m_Segments = segments;
        m_Session = session;
    }

    public static Path createAbsolutePath(String path, OracleSessionImpl session)
            throws RepositoryException {
        if (!path.startsWith("/")) {
            throw ExceptionFactory.repository("Not an absolute path: " + path);
        }
        // Splitting with limit -1 keeps empty segments, so "/a//b" and "/a/" yield an empty
        // segment that validate rejects. "/" alone gives no segments, the root.
        return new Path(path.equals("/") ? new ArrayList<String>()
                : Arrays.asList(path.substring(1).split("/", -1)), session);
    }

    public void validate() throws RepositoryException {
        for (String segment : m_Segments) {
            Matcher matcher = SEGMENT.matcher(segment);
            if (!matcher.matches()) {
                throw ExceptionFactory.repository("Invalid path segment: " + segment);
            }
            if (matcher.group(1) != null) {
                // The result is discarded. The lookup is there for its NamespaceException on an
                // unknown prefix, such as "x" in "x:c".
                m_Session.getNamespaceURI(matcher.group(1));
            }
        }
    }

    public boolean hasNamespaceQualifiedSegments() {
        return m_Segments.toString().contains(":");
    }

    public boolean hasNonQNameSegments() {
        return m_Segments.contains(".") || m_Segments.contains("..");
    }

    public int size() {
        return m_Segments.size();
    }

    public Path subPath(int beginIndex) {
        return new Path(m_Segments.subList(beginIndex, size()), m_Session);
    }

    public Segment firstSegment() {
        String text = m_Segments.get(0);
        return text.equals(".") || text.equals("..") ? new Segment() : new QNameSegment(text.endsWith("]"));
    }

    public String toString() {
        // Removes every "[1]" in the joined text, so "/a[1]/b" becomes "/a/b". Other indexes, such
        // as "[2]", stay.
        return m_Segments.isEmpty() ? "" : ("/" + String.join("/", m_Segments)).replace("[1]", "");
    }

    public static class Segment {
    }

    public static class QNameSegment extends Segment {

        private final boolean m_ExplicitIndex;

        QNameSegment(boolean explicitIndex) {
            m_ExplicitIndex = explicitIndex;
        }

        public boolean isExplicitIndex() {
            return m_ExplicitIndex;
        }
    }
}
