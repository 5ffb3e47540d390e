/*
 * Parses a text format of location-keyed objects into a JSEDObject by recursive descent with
 * backtracking, on top of the xtc ParserBase input buffer. The public entry methods pJSEDApp and
 * pJSEDText skip leading whitespace and parse one brace-delimited object. That object's members
 * map '#'-prefixed locations either to the marker < Native > or to a bracketed list of
 * string-keyed values, and end of input must follow it. Each pX method takes a start index and
 * returns an xtc Result: a SemanticValue carrying the built value and the index after it, or a
 * ParseError, with the error that select keeps threaded through every step. Ten productions cache
 * their Result per start index in a Chunk1 attached to each JsedColumn, so a parser instance holds
 * state for one input.
 */
package kr.ac.vallavo.jsaf.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import kr.ac.vallavo.jsaf.nodes_util.JSEDObject;
import kr.ac.vallavo.jsaf.nodes_util.JSEDValue;
import kr.ac.vallavo.jsaf.useful.Pair;

import xtc.parser.Column;
import xtc.parser.ParseError;
import xtc.parser.ParserBase;
import xtc.parser.Result;

/**
 * Extends ParserBase, which supplies what the methods below rely on: buffered character(index)
 * reads that return -1 past the end, column(index) lookup for memo storage, and difference(start,
 * end) to read matched text back as a String.
 */
public final class Jsed extends ParserBase {
    /**
     * Memo table for one input position: each field holds the Result of one production started at
     * that position, and null means it has not been tried there yet; a stored failure is reused
     * exactly like a stored success.
     */
    static final class Chunk1 {
        Result finitParser;
        Result fJSEDObject;
        Result fJSEDLocMembers;
        Result fJSEDLoc;
        Result fJSEDObjectValue;
        Result fJSEDValueMembers;
        Result fJSEDListNum;
        Result fJSEDListLoc;
        Result fJSEDString;
        Result fJSEDNumber;
    }
    /**
     * Column for one input index, extended with a Chunk1 that is created lazily, so positions no
     * memoized production visits never allocate a memo table.
     */
    static final class JsedColumn extends Column {
        Chunk1 chunk1;
    }


    /**
     * Reads the input from reader; file is handed to ParserBase as the name of the input.
     */
    public Jsed(final Reader reader, final String file) {
        super(reader, file);
    }
    /**
     * Same as the two-argument constructor, but also passes bufferSize on to ParserBase for its
     * character buffer.
     */
    public Jsed(final Reader reader, final String file, final int bufferSize) {
        super(reader, file, bufferSize);
    }


    /**
     * {@inheritDoc}
     */
    protected final xtc.parser.Column newColumn() {
        // ParserBase calls this whenever it creates a column, so every column returned by
        // column(index) is a JsedColumn; the casts in all memoizing wrappers below depend on it.
        return new JsedColumn();
    }

    /**
     * Parse for the <code>JSEDApp</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    public final xtc.parser.Result pJSEDApp(int yyStart)
            throws IOException {

        // DUMMY starts the error chain; each select below replaces it with whichever error the
        // callee reports further into the input.
        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        int yyChoice0;
        // The labelled do-while(false) runs once as a plain sequence: any failing step breaks out
        // and the accumulated error is returned instead of a value.
        pick0: do {
            yyChoice0 = yyStart;
            // Skips leading tab, CR, LF and space characters; this step never fails, it only moves
            // the index forward.
            yyResult = pinitParser(yyChoice0);
            yyError = yyResult.select(yyError);
            if (! yyResult.hasValue())
                break pick0;
            // The top-level value must be an object starting with '{' right after the whitespace;
            // no other value form is accepted here.
            yyResult = pJSEDObject(yyResult.index);
            yyError = yyResult.select(yyError);
            if (! yyResult.hasValue())
                break pick0;
            JSEDObject r = (JSEDObject)(yyResult.semanticValue());
            // Trailing whitespace is consumed before the end-of-input check, which also skips
            // whitespace of its own after an optional SUB character.
            yyResult = pw(yyResult.index);
            yyError = yyResult.select(yyError);
            if (! yyResult.hasValue())
                break pick0;
            yyResult = pEndOfFile(yyResult.index);
            yyError = yyResult.select(yyError);
            if (! yyResult.hasValue())
                break pick0;
            // The value is the parsed object and the index is where pEndOfFile stopped, at the end
            // of input; for example " {}\n" yields an object built from an empty member list.
            yyResult = yyResult.createValue(r, yyError);
            return yyResult;
        } while (false);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>JSEDText</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    public final xtc.parser.Result pJSEDText(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        int yyChoice0;
        pick0: do {
            yyChoice0 = yyStart;
            yyResult = pinitParser(yyChoice0);
            yyError = yyResult.select(yyError);
            if (! yyResult.hasValue())
                break pick0;
            // Both alternatives below start from this same index, just after the leading
            // whitespace.
            int yyChoice1 = yyResult.index;
            pick1: do {
                // First alternative: only an optional SUB character and whitespace remain, so
                // blank or whitespace-only input succeeds here.
                yyResult = pEndOfFile(yyChoice1);
                yyError = yyResult.select(yyError);
                if (! yyResult.hasValue())
                    break pick1;
                // Blank input maps to emptyO(), whereas a written "{}" goes through objF with an
                // empty list inside pJSEDObject.
                JSEDObject e = JSEDObject.emptyO();
                yyResult = yyResult.createValue(e, yyError);
                return yyResult;
            } while (false);
            // Second alternative, reached only when end of input did not match: the same object,
            // whitespace and end-of-input sequence as pJSEDApp.
            yyResult = pJSEDObject(yyChoice1);
            yyError = yyResult.select(yyError);
            if (! yyResult.hasValue())
                break pick0;
            JSEDObject o = (JSEDObject)(yyResult.semanticValue());
            yyResult = pw(yyResult.index);
            yyError = yyResult.select(yyError);
            if (! yyResult.hasValue())
                break pick0;
            yyResult = pEndOfFile(yyResult.index);
            yyError = yyResult.select(yyError);
            if (! yyResult.hasValue())
                break pick0;
            yyResult = yyResult.createValue(o, yyError);
            return yyResult;
        } while (false);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>initParser</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pinitParser(int yyStart)
            throws IOException {
        // Memoized wrapper: the first call at an index parses and stores the Result in that
        // column's chunk, and every later call at the index returns the stored Result.
        JsedColumn yyColumn = (JsedColumn)column(yyStart);
        if (null == yyColumn.chunk1) {
            yyColumn.chunk1 = new Chunk1();
        }
        // Whitespace skipping at the start index is cached, so pJSEDApp and pJSEDText started at
        // the same index share one scan.
        if (null == yyColumn.chunk1.finitParser) {
            yyColumn.chunk1.finitParser = pinitParser$1(yyStart);
        }
        return yyColumn.chunk1.finitParser;
    }

    /**
     * Actually parse for the <code>initParser</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pinitParser$1(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        // Takes Space matches one at a time until pSpace fails; that failure is expected and only
        // ends the repetition.
        int yyRepetition1 = yyStart;
        while (true) {
            yyResult = pSpace(yyRepetition1);
            yyError = yyResult.select(yyError);
            if (! yyResult.hasValue()) {
                // The failed Result is dropped; only the index after the last successful match
                // matters.
                yyResult = null;
                break;
            }
            yyRepetition1 = yyResult.index;
        }

        Void s = null;
        // Always succeeds, with a null value and the index of the first non-whitespace character;
        // started at 0 on "\t  {", it ends at index 3.
        yyResult = new xtc.parser.SemanticValue(s, yyRepetition1, yyError);
        return yyResult;
    }

    /**
     * Parse for the <code>JSEDObject</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDObject(int yyStart)
            throws IOException {
        // Returns the stored Result for this index if there is one, otherwise parses once and
        // stores the outcome, success or failure alike.
        JsedColumn yyColumn = (JsedColumn)column(yyStart);
        if (null == yyColumn.chunk1) {
            yyColumn.chunk1 = new Chunk1();
        }
        if (null == yyColumn.chunk1.fJSEDObject) {
            yyColumn.chunk1.fJSEDObject = pJSEDObject$1(yyStart);
        }
        return yyColumn.chunk1.fJSEDObject;
    }

    /**
     * Actually parse for the <code>JSEDObject</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDObject$1(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        pick0: do {
            // Anything but '{' at the start fails at once with the generic object error added at
            // the end.
            int c0 = character(yyStart);
            if ('{' == c0) {
                int yyIndex = yyStart + 1;
                // Whitespace is allowed right after the opening brace.
                yyResult = pw(yyIndex);
                yyError = yyResult.select(yyError);
                if (! yyResult.hasValue())
                    break pick0;
                // Both the empty-object check and the member list start from this index, after
                // that whitespace.
                int yyChoice1 = yyResult.index;
                pick1: do {
                    int c1 = character(yyChoice1);
                    // Empty braces, including ones holding only whitespace such as "{ }", give
                    // objF of a fresh empty list.
                    if ('}' == c1) {
                        yyIndex = yyChoice1 + 1;
                        List<Pair<String, List<Pair<String, JSEDValue>>>> list = new ArrayList<Pair<String, List<Pair<String, JSEDValue>>>>();
                        JSEDObject r = JSEDObject.objF(list);
                        yyResult = new xtc.parser.SemanticValue(r, yyIndex, yyError);
                        return yyResult;
                    }
                    // Records that '}' was expected here, so that if the member list also fails,
                    // this message competes with the member error by position.
                    yyError = yyError.select("\"}\" expected", yyChoice1);
                    // Non-empty case: one or more location pairs separated by commas.
                    yyResult = pJSEDLocMembers(yyChoice1);
                    yyError = yyResult.select(yyError);
                    if (! yyResult.hasValue())
                        break pick1;
                    List<Pair<String, List<Pair<String, JSEDValue>>>> list = (List<Pair<String, List<Pair<String, JSEDValue>>>>)(yyResult.semanticValue());
                    // Whitespace is allowed before the closing brace.
                    yyResult = pw(yyResult.index);
                    yyError = yyResult.select(yyError);
                    if (! yyResult.hasValue())
                        break pick1;
                    int c2 = character(yyResult.index);
                    // The closing brace is consumed and the returned index is the one after it.
                    if ('}' == c2) {
                        yyIndex = yyResult.index + 1;
                        JSEDObject r = JSEDObject.objF(list);
                        yyResult = new xtc.parser.SemanticValue(r, yyIndex, yyError);
                        return yyResult;
                    }
                    // Reached when members parsed but no '}' followed, for example when a trailing
                    // comma ended the member list early.
                    yyError = yyError.select("\"}\" expected", yyResult.index);
                } while (false);
            }
        } while (false);
        // Added last, at the object's start; any error reported further into the input takes
        // precedence over this one.
        yyError = yyError.select("j s e d object expected", yyStart);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>JSEDLocMembers</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDLocMembers(int yyStart)
            throws IOException {
        // Memo wrapper for the member list; the recursive tail calls also go through here, so each
        // suffix of a list is parsed at most once per start index.
        JsedColumn yyColumn = (JsedColumn)column(yyStart);
        if (null == yyColumn.chunk1) {
            yyColumn.chunk1 = new Chunk1();
        }
        if (null == yyColumn.chunk1.fJSEDLocMembers) {
            yyColumn.chunk1.fJSEDLocMembers = pJSEDLocMembers$1(yyStart);
        }
        return yyColumn.chunk1.fJSEDLocMembers;
    }

    /**
     * Actually parse for the <code>JSEDLocMembers</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDLocMembers$1(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        int yyChoice0;
        pick0: do {
            yyChoice0 = yyStart;
            // Every member list starts with one location pair; without it the list fails with that
            // pair's error.
            yyResult = pJSEDLocPair(yyChoice0);
            yyError = yyResult.select(yyError);
            // Returns the error directly because no alternative exists without a first pair.
            if (! yyResult.hasValue())
                return yyError;
            Pair<String, List<Pair<String, JSEDValue>>> p = (Pair<String, List<Pair<String, JSEDValue>>>)(yyResult.semanticValue());
            // Index just after the first pair; the one-element fallback ends here, leaving any
            // whitespace and dangling comma to the caller.
            int yyChoice1 = yyResult.index;
            pick1: do {
                // Tries the longer form: whitespace, a comma, whitespace, then the rest of the
                // list by recursion.
                yyResult = pw(yyChoice1);
                yyError = yyResult.select(yyError);
                if (! yyResult.hasValue())
                    break pick1;
                int c0 = character(yyResult.index);
                if (',' == c0) {
                    int yyIndex = yyResult.index + 1;
                    yyResult = pw(yyIndex);
                    yyError = yyResult.select(yyError);
                    if (! yyResult.hasValue())
                        break pick1;
                    // The recursive call goes through the memoizing wrapper, so the tail's Result
                    // is cached at its own start index.
                    yyResult = pJSEDLocMembers(yyResult.index);
                    yyError = yyResult.select(yyError);
                    if (! yyResult.hasValue())
                        break pick1;
                    List<Pair<String, List<Pair<String, JSEDValue>>>> l = (List<Pair<String, List<Pair<String, JSEDValue>>>>)(yyResult.semanticValue());
                    // Builds a new list with this pair first, followed by the recursive result in
                    // order; for pairs A, B, C the outer call yields A added in front of [B, C].
                    List<Pair<String, List<Pair<String, JSEDValue>>>> l1 = new ArrayList<Pair<String, List<Pair<String, JSEDValue>>>>();
                    l1.add(p);
                    for (int i = 0; i < l.size(); i++) {
                        l1.add(l.get(i));
                    }
                    yyResult = yyResult.createValue(l1, yyError);
                    // Skips the one-element fallback; yyResult already holds the combined list and
                    // the index after the last pair.
                    break pick0;
                }
                // No comma after the first pair, so the list ends with that pair.
                yyError = yyError.select("\",\" expected", yyResult.index);
            } while (false);
            // Fallback when the comma is absent or its tail failed: a one-element list ending
            // right after the first pair. For "#1: [] , }" the tail fails at '}', so only #1 is
            // returned and pJSEDObject then finds ',' where it needs '}'.
            List<Pair<String, List<Pair<String, JSEDValue>>>> l2 = new ArrayList<Pair<String, List<Pair<String, JSEDValue>>>>();
            l2.add(p);
            yyResult = new xtc.parser.SemanticValue(l2, yyChoice1, yyError);
        } while (false);


        return yyResult;
    }

    /**
     * Parse for the <code>JSEDLocPair</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDLocPair(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        pick0: do {
            // The key must be a location: '#' followed by a number or a quoted string.
            yyResult = pJSEDLoc(yyStart);
            yyError = yyResult.select(yyError);
            if (! yyResult.hasValue())
                break pick0;
            String loc = (String)(yyResult.semanticValue());
            yyResult = pw(yyResult.index);
            yyError = yyResult.select(yyError);
            if (! yyResult.hasValue())
                break pick0;
            // A colon separates key and value, with optional whitespace on both sides.
            int c0 = character(yyResult.index);
            if (':' == c0) {
                int yyIndex = yyResult.index + 1;
                yyResult = pw(yyIndex);
                yyError = yyResult.select(yyError);
                if (! yyResult.hasValue())
                    break pick0;
                // Both value forms start from this index, so a partial match of the native marker
                // falls back to the list form from the same place.
                int yyChoice1 = yyResult.index;
                int c1 = character(yyChoice1);
                // Matches the exact text "< Native >" character by character: one space after '<',
                // one before '>', and no other whitespace allowed inside.
                if ('<' == c1) {
                    yyIndex = yyChoice1 + 1;
                    int c2 = character(yyIndex);
                    if (' ' == c2) {
                        yyIndex++;
                        int c3 = character(yyIndex);
                        if ('N' == c3) {
                            yyIndex++;
                            int c4 = character(yyIndex);
                            if ('a' == c4) {
                                yyIndex++;
                                int c5 = character(yyIndex);
                                if ('t' == c5) {
                                    yyIndex++;
                                    int c6 = character(yyIndex);
                                    if ('i' == c6) {
                                        yyIndex++;
                                        int c7 = character(yyIndex);
                                        if ('v' == c7) {
                                            yyIndex++;
                                            int c8 = character(yyIndex);
                                            if ('e' == c8) {
                                                yyIndex++;
                                                int c9 = character(yyIndex);
                                                if (' ' == c9) {
                                                    yyIndex++;
                                                    int c10 = character(yyIndex);
                                                    if ('>' == c10) {
                                                        yyIndex++;
                                                        // The native marker yields the location paired with
                                                        // a fresh empty list, so at the pair level it looks
                                                        // the same as a location with no values.
                                                        List<Pair<String, JSEDValue>> l = new ArrayList<Pair<String, JSEDValue>>();
                                                        Pair<String, List<Pair<String, JSEDValue>>> p = new Pair<String, List<Pair<String, JSEDValue>>>(loc, l);
                                                        yyResult = new xtc.parser.SemanticValue(p, yyIndex, yyError);
                                                        return yyResult;
                                                    }
                                                    // Each mismatch inside the marker records the same
                                                    // expectation at the marker's start, not at the
                                                    // character that differed.
                                                    yyError = yyError.select("\"< Native >\" expected", yyChoice1);
                                                } else {
                                                    yyError = yyError.select("\"< Native >\" expected", yyChoice1);
                                                }
                                            } else {
                                                yyError = yyError.select("\"< Native >\" expected", yyChoice1);
                                            }
                                        } else {
                                            yyError = yyError.select("\"< Native >\" expected", yyChoice1);
                                        }
                                    } else {
                                        yyError = yyError.select("\"< Native >\" expected", yyChoice1);
                                    }
                                } else {
                                    yyError = yyError.select("\"< Native >\" expected", yyChoice1);
                                }
                            } else {
                                yyError = yyError.select("\"< Native >\" expected", yyChoice1);
                            }
                        } else {
                            yyError = yyError.select("\"< Native >\" expected", yyChoice1);
                        }
                    } else {
                        yyError = yyError.select("\"< Native >\" expected", yyChoice1);
                    }
                } else {
                    // A value not starting with '<' also records the marker expectation before the
                    // list form is tried.
                    yyError = yyError.select("\"< Native >\" expected", yyChoice1);
                }
                // Otherwise the value must be a bracketed list of string-keyed values.
                yyResult = pJSEDObjectValue(yyChoice1);
                yyError = yyResult.select(yyError);
                if (! yyResult.hasValue())
                    break pick0;
                List<Pair<String, JSEDValue>> list = (List<Pair<String, JSEDValue>>)(yyResult.semanticValue());
                // Pairs the location with its value list; for example #3: ["x": 1] gives the
                // location "#3" with one pair of key x and numF("1").
                Pair<String, List<Pair<String, JSEDValue>>> p = new Pair<String, List<Pair<String, JSEDValue>>>(loc, list);
                yyResult = yyResult.createValue(p, yyError);
                return yyResult;
            }
            // Reached when no colon follows the key.
            yyError = yyError.select("\":\" expected", yyResult.index);
        } while (false);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>JSEDLoc</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDLoc(int yyStart)
            throws IOException {
        // Memoized because locations are tried from pair keys, plain values and location lists,
        // and a repeat attempt at the same index reuses the stored Result.
        JsedColumn yyColumn = (JsedColumn)column(yyStart);
        if (null == yyColumn.chunk1) {
            yyColumn.chunk1 = new Chunk1();
        }
        if (null == yyColumn.chunk1.fJSEDLoc) {
            yyColumn.chunk1.fJSEDLoc = pJSEDLoc$1(yyStart);
        }
        return yyColumn.chunk1.fJSEDLoc;
    }

    /**
     * Actually parse for the <code>JSEDLoc</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDLoc$1(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        int c0 = character(yyStart);
        // Locations always start with '#', and the prefix is kept in the returned string.
        if ('#' == c0) {
            int yyIndex = yyStart + 1;
            int yyChoice1 = yyIndex;
            // A number is tried first, so "#12" yields "#12"; a number here may carry a minus and
            // whitespace after it, so "#- 3" yields "#-3".
            yyResult = pJSEDNumber(yyChoice1);
            yyError = yyResult.select(yyError);
            if (yyResult.hasValue()) {
                String str = (String)(yyResult.semanticValue());
                str = "#" + str;
                yyResult = yyResult.createValue(str, yyError);
                return yyResult;
            }
            // Falls back to a quoted string from the same index; the quotes are dropped, so #"Foo"
            // yields "#Foo".
            yyResult = pJSEDString(yyChoice1);
            yyError = yyResult.select(yyError);
            if (yyResult.hasValue()) {
                String str = (String)(yyResult.semanticValue());
                str = "#" + str;
                yyResult = yyResult.createValue(str, yyError);
                return yyResult;
            }
        }
        // Reached when '#' is missing or is followed by neither form.
        yyError = yyError.select("j s e d loc expected", yyStart);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>JSEDObjectValue</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDObjectValue(int yyStart)
            throws IOException {
        // Memo wrapper; pJSEDLocPair and pJSEDValue both call this production.
        JsedColumn yyColumn = (JsedColumn)column(yyStart);
        if (null == yyColumn.chunk1) {
            yyColumn.chunk1 = new Chunk1();
        }
        if (null == yyColumn.chunk1.fJSEDObjectValue) {
            yyColumn.chunk1.fJSEDObjectValue = pJSEDObjectValue$1(yyStart);
        }
        return yyColumn.chunk1.fJSEDObjectValue;
    }

    /**
     * Actually parse for the <code>JSEDObjectValue</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDObjectValue$1(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        pick0: do {
            int c0 = character(yyStart);
            // A bracketed list of string-keyed pairs, with whitespace allowed after '[' and before
            // ']'.
            if ('[' == c0) {
                int yyIndex = yyStart + 1;
                yyResult = pw(yyIndex);
                yyError = yyResult.select(yyError);
                if (! yyResult.hasValue())
                    break pick0;
                int yyChoice1 = yyResult.index;
                pick1: do {
                    int c1 = character(yyChoice1);
                    // "[]" or "[ ]" gives a fresh empty list; because pJSEDValue tries this
                    // production before pJSEDArray, empty brackets as a value are always read as
                    // an empty object value.
                    if (']' == c1) {
                        yyIndex = yyChoice1 + 1;
                        List<Pair<String, JSEDValue>> list = new ArrayList<Pair<String, JSEDValue>>();
                        yyResult = new xtc.parser.SemanticValue(list, yyIndex, yyError);
                        return yyResult;
                    }
                    yyError = yyError.select("\"]\" expected", yyChoice1);
                    // Non-empty case: one or more "key": value pairs separated by commas.
                    yyResult = pJSEDValueMembers(yyChoice1);
                    yyError = yyResult.select(yyError);
                    if (! yyResult.hasValue())
                        break pick1;
                    List<Pair<String, JSEDValue>> list = (List<Pair<String, JSEDValue>>)(yyResult.semanticValue());
                    yyResult = pw(yyResult.index);
                    yyError = yyResult.select(yyError);
                    if (! yyResult.hasValue())
                        break pick1;
                    int c2 = character(yyResult.index);
                    if (']' == c2) {
                        yyIndex = yyResult.index + 1;
                        yyResult = new xtc.parser.SemanticValue(list, yyIndex, yyError);
                        return yyResult;
                    }
                    // Members parsed but no ']' followed, for example after a trailing comma.
                    yyError = yyError.select("\"]\" expected", yyResult.index);
                } while (false);
            }
        } while (false);
        yyError = yyError.select("j s e d object value expected", yyStart);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>JSEDValueMembers</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDValueMembers(int yyStart)
            throws IOException {
        // Memo wrapper for the pair list; recursive tail calls come back through here.
        JsedColumn yyColumn = (JsedColumn)column(yyStart);
        if (null == yyColumn.chunk1) {
            yyColumn.chunk1 = new Chunk1();
        }
        if (null == yyColumn.chunk1.fJSEDValueMembers) {
            yyColumn.chunk1.fJSEDValueMembers = pJSEDValueMembers$1(yyStart);
        }
        return yyColumn.chunk1.fJSEDValueMembers;
    }

    /**
     * Actually parse for the <code>JSEDValueMembers</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDValueMembers$1(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        int yyChoice0;
        pick0: do {
            yyChoice0 = yyStart;
            // The list starts with one "key": value pair; if it fails, the whole list fails with
            // that error.
            yyResult = pJSEDValuePair(yyChoice0);
            yyError = yyResult.select(yyError);
            if (! yyResult.hasValue())
                return yyError;
            Pair<String, JSEDValue> p = (Pair<String, JSEDValue>)(yyResult.semanticValue());
            // The one-element result ends at this index, leaving any whitespace or comma to the
            // caller.
            int yyChoice1 = yyResult.index;
            pick1: do {
                yyResult = pw(yyChoice1);
                yyError = yyResult.select(yyError);
                if (! yyResult.hasValue())
                    break pick1;
                int c0 = character(yyResult.index);
                if (',' == c0) {
                    int yyIndex = yyResult.index + 1;
                    yyResult = pw(yyIndex);
                    yyError = yyResult.select(yyError);
                    if (! yyResult.hasValue())
                        break pick1;
                    // The tail is parsed recursively through the memo wrapper.
                    yyResult = pJSEDValueMembers(yyResult.index);
                    yyError = yyResult.select(yyError);
                    if (! yyResult.hasValue())
                        break pick1;
                    List<Pair<String, JSEDValue>> l = (List<Pair<String, JSEDValue>>)(yyResult.semanticValue());
                    // Copies this pair and then the tail into a new list, keeping source order.
                    List<Pair<String, JSEDValue>> l1 = new ArrayList<Pair<String, JSEDValue>>();
                    l1.add(p);
                    for (int i = 0; i < l.size(); i++) {
                        l1.add(l.get(i));
                    }
                    yyResult = yyResult.createValue(l1, yyError);
                    break pick0;
                }
                yyError = yyError.select("\",\" expected", yyResult.index);
            } while (false);
            // One-element list when no comma or no valid tail follows the first pair.
            List<Pair<String, JSEDValue>> l2 = new ArrayList<Pair<String, JSEDValue>>();
            l2.add(p);
            yyResult = new xtc.parser.SemanticValue(l2, yyChoice1, yyError);
        } while (false);


        return yyResult;
    }

    /**
     * Parse for the <code>JSEDValuePair</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDValuePair(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        pick0: do {
            // The key is a quoted string, returned without its quotes and with escapes kept as
            // written, as pJSEDString does.
            yyResult = pJSEDString(yyStart);
            yyError = yyResult.select(yyError);
            if (! yyResult.hasValue())
                break pick0;
            String str = (String)(yyResult.semanticValue());
            yyResult = pw(yyResult.index);
            yyError = yyResult.select(yyError);
            if (! yyResult.hasValue())
                break pick0;
            int c0 = character(yyResult.index);
            if (':' == c0) {
                int yyIndex = yyResult.index + 1;
                yyResult = pw(yyIndex);
                yyError = yyResult.select(yyError);
                if (! yyResult.hasValue())
                    break pick0;
                // Any value form that pJSEDValue accepts, including nested bracketed pair lists.
                yyResult = pJSEDValue(yyResult.index);
                yyError = yyResult.select(yyError);
                if (! yyResult.hasValue())
                    break pick0;
                JSEDValue v = (JSEDValue)(yyResult.semanticValue());
                // For example "k": true gives the pair of k and boolF("true").
                Pair<String, JSEDValue> p = new Pair<String, JSEDValue>(str, v);
                yyResult = yyResult.createValue(p, yyError);
                return yyResult;
            }
            // The key was parsed but no colon followed.
            yyError = yyError.select("\":\" expected", yyResult.index);
        } while (false);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>JSEDValue</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDValue(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        // Keyword values are tried first; the general alternatives follow.
        int c0 = character(yyStart);
        // Keyword alternatives are picked by their first character; a failed keyword breaks out of
        // the switch, and the general alternatives are then tried from the same start index.
        switch (c0) {
            // Only the four letters of null are checked; whatever follows them is left to the
            // caller.
            case 'n':
                do {
                    int yyIndex = yyStart + 1;
                    int c1 = character(yyIndex);
                    if ('u' == c1) {
                        yyIndex++;
                        int c2 = character(yyIndex);
                        if ('l' == c2) {
                            yyIndex++;
                            int c3 = character(yyIndex);
                            if ('l' == c3) {
                                yyIndex++;
                                JSEDValue v = JSEDValue.nullV();
                                yyResult = new xtc.parser.SemanticValue(v, yyIndex, yyError);
                                return yyResult;
                            }
                        }
                    }
                } while (false);
                break;
            // Matched letter by letter; a partial match such as "und" falls through to the general
            // alternatives, none of which accepts a leading 'u', so the value fails.
            case 'u':
                do {
                    int yyIndex = yyStart + 1;
                    int c1 = character(yyIndex);
                    if ('n' == c1) {
                        yyIndex++;
                        int c2 = character(yyIndex);
                        if ('d' == c2) {
                            yyIndex++;
                            int c3 = character(yyIndex);
                            if ('e' == c3) {
                                yyIndex++;
                                int c4 = character(yyIndex);
                                if ('f' == c4) {
                                    yyIndex++;
                                    int c5 = character(yyIndex);
                                    if ('i' == c5) {
                                        yyIndex++;
                                        int c6 = character(yyIndex);
                                        if ('n' == c6) {
                                            yyIndex++;
                                            int c7 = character(yyIndex);
                                            if ('e' == c7) {
                                                yyIndex++;
                                                int c8 = character(yyIndex);
                                                if ('d' == c8) {
                                                    yyIndex++;
                                                    JSEDValue v = JSEDValue.undefinedV();
                                                    yyResult = new xtc.parser.SemanticValue(v, yyIndex, yyError);
                                                    return yyResult;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } while (false);
                break;
            // The SYM( string ) form: whitespace is allowed inside the parentheses around the
            // quoted name, but not between SYM and '('.
            case 'S':
                do {
                    int yyIndex = yyStart + 1;
                    int c1 = character(yyIndex);
                    if ('Y' == c1) {
                        yyIndex++;
                        int c2 = character(yyIndex);
                        if ('M' == c2) {
                            yyIndex++;
                            int c3 = character(yyIndex);
                            if ('(' == c3) {
                                yyIndex++;
                                yyResult = pw(yyIndex);
                                yyError = yyResult.select(yyError);
                                if (! yyResult.hasValue())
                                    break;
                                yyResult = pJSEDString(yyResult.index);
                                yyError = yyResult.select(yyError);
                                if (! yyResult.hasValue())
                                    break;
                                // The symbol name is the string's content without quotes, passed
                                // on to symF.
                                String sym = (String)(yyResult.semanticValue());
                                yyResult = pw(yyResult.index);
                                yyError = yyResult.select(yyError);
                                if (! yyResult.hasValue())
                                    break;
                                int c4 = character(yyResult.index);
                                if (')' == c4) {
                                    yyIndex = yyResult.index + 1;
                                    JSEDValue v = JSEDValue.symF(sym);
                                    yyResult = new xtc.parser.SemanticValue(v, yyIndex, yyError);
                                    return yyResult;
                                }
                                // Records a missing ')' before falling through to the general
                                // alternatives.
                                yyError = yyError.select("\")\" expected", yyResult.index);
                            }
                        }
                    }
                } while (false);
                break;
            // Infinity, matched letter by letter, gives posInfV.
            case 'I':
                do {
                    int yyIndex = yyStart + 1;
                    int c1 = character(yyIndex);
                    if ('n' == c1) {
                        yyIndex++;
                        int c2 = character(yyIndex);
                        if ('f' == c2) {
                            yyIndex++;
                            int c3 = character(yyIndex);
                            if ('i' == c3) {
                                yyIndex++;
                                int c4 = character(yyIndex);
                                if ('n' == c4) {
                                    yyIndex++;
                                    int c5 = character(yyIndex);
                                    if ('i' == c5) {
                                        yyIndex++;
                                        int c6 = character(yyIndex);
                                        if ('t' == c6) {
                                            yyIndex++;
                                            int c7 = character(yyIndex);
                                            if ('y' == c7) {
                                                yyIndex++;
                                                JSEDValue v = JSEDValue.posInfV();
                                                yyResult = new xtc.parser.SemanticValue(v, yyIndex, yyError);
                                                return yyResult;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } while (false);
                break;
            // A minus, optional whitespace, then Infinity gives negInfV; otherwise the general
            // alternatives rerun from the minus, where pJSEDNumber can still read a negative
            // number such as "-4".
            case '-':
                do {
                    int yyIndex = yyStart + 1;
                    yyResult = pw(yyIndex);
                    yyError = yyResult.select(yyError);
                    if (! yyResult.hasValue())
                        break;
                    int c1 = character(yyResult.index);
                    if ('I' == c1) {
                        yyIndex = yyResult.index + 1;
                        int c2 = character(yyIndex);
                        if ('n' == c2) {
                            yyIndex++;
                            int c3 = character(yyIndex);
                            if ('f' == c3) {
                                yyIndex++;
                                int c4 = character(yyIndex);
                                if ('i' == c4) {
                                    yyIndex++;
                                    int c5 = character(yyIndex);
                                    if ('n' == c5) {
                                        yyIndex++;
                                        int c6 = character(yyIndex);
                                        if ('i' == c6) {
                                            yyIndex++;
                                            int c7 = character(yyIndex);
                                            if ('t' == c7) {
                                                yyIndex++;
                                                int c8 = character(yyIndex);
                                                if ('y' == c8) {
                                                    yyIndex++;
                                                    JSEDValue v = JSEDValue.negInfV();
                                                    yyResult = new xtc.parser.SemanticValue(v, yyIndex, yyError);
                                                    return yyResult;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Recorded after the whitespace when Infinity does not follow the minus.
                    yyError = yyError.select("\"Infinity\" expected", yyResult.index);
                } while (false);
                break;
            // NaN gives nanV; a partial match falls through to the general alternatives.
            case 'N':
                do {
                    int yyIndex = yyStart + 1;
                    int c1 = character(yyIndex);
                    if ('a' == c1) {
                        yyIndex++;
                        int c2 = character(yyIndex);
                        if ('N' == c2) {
                            yyIndex++;
                            JSEDValue v = JSEDValue.nanV();
                            yyResult = new xtc.parser.SemanticValue(v, yyIndex, yyError);
                            return yyResult;
                        }
                    }
                } while (false);
                break;
        }
        // General alternatives in a fixed order: string, number, location, object value, boolean,
        // array. The first success wins, so the order decides any overlap.
        yyResult = pJSEDString(yyStart);
        yyError = yyResult.select(yyError);
        if (yyResult.hasValue()) {
            String s = (String)(yyResult.semanticValue());
            JSEDValue v = JSEDValue.strF(s);
            yyResult = yyResult.createValue(v, yyError);
            return yyResult;
        }
        // Number text is kept as a string in its normalized form, for example "-2.5E3" arrives as
        // "-2.5e3".
        yyResult = pJSEDNumber(yyStart);
        yyError = yyResult.select(yyError);
        if (yyResult.hasValue()) {
            String num = (String)(yyResult.semanticValue());
            JSEDValue v = JSEDValue.numF(num);
            yyResult = yyResult.createValue(v, yyError);
            return yyResult;
        }
        // Location text including its '#', for example "#7".
        yyResult = pJSEDLoc(yyStart);
        yyError = yyResult.select(yyError);
        if (yyResult.hasValue()) {
            String str = (String)(yyResult.semanticValue());
            JSEDValue v = JSEDValue.locF(str);
            yyResult = yyResult.createValue(v, yyError);
            return yyResult;
        }
        // Brackets holding "key": value pairs, or empty brackets; tried before pJSEDArray, so "[]"
        // never reaches the array alternative from here.
        yyResult = pJSEDObjectValue(yyStart);
        yyError = yyResult.select(yyError);
        if (yyResult.hasValue()) {
            List<Pair<String, JSEDValue>> o = (List<Pair<String, JSEDValue>>)(yyResult.semanticValue());
            JSEDValue v = JSEDValue.objValueF(o);
            yyResult = yyResult.createValue(v, yyError);
            return yyResult;
        }
        // The text "true" or "false" is passed to boolF as is.
        yyResult = pJSEDBoolean(yyStart);
        yyError = yyResult.select(yyError);
        if (yyResult.hasValue()) {
            String b = (String)(yyResult.semanticValue());
            JSEDValue bool = JSEDValue.boolF(b);
            yyResult = yyResult.createValue(bool, yyError);
            return yyResult;
        }
        // Only a non-empty bracketed list of numbers, or of locations, reaches this alternative,
        // since empty brackets were taken above.
        yyResult = pJSEDArray(yyStart);
        yyError = yyResult.select(yyError);
        if (yyResult.hasValue()) {
            List<String> list = (List<String>)(yyResult.semanticValue());
            JSEDValue v = JSEDValue.arrayF(list);
            yyResult = yyResult.createValue(v, yyError);
            return yyResult;
        }
        // No alternative matched; errors they reported further into the input take precedence over
        // this one.
        yyError = yyError.select("j s e d value expected", yyStart);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>JSEDArray</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDArray(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        pick0: do {
            int c0 = character(yyStart);
            // Same bracket and whitespace rules as pJSEDObjectValue, but the elements are bare
            // numbers or bare locations.
            if ('[' == c0) {
                int yyIndex = yyStart + 1;
                yyResult = pw(yyIndex);
                yyError = yyResult.select(yyError);
                if (! yyResult.hasValue())
                    break pick0;
                int yyChoice1 = yyResult.index;
                pick1: do {
                    int c1 = character(yyChoice1);
                    // Empty brackets give an empty string list.
                    if (']' == c1) {
                        yyIndex = yyChoice1 + 1;
                        List<String> l = new ArrayList<String>();
                        yyResult = new xtc.parser.SemanticValue(l, yyIndex, yyError);
                        return yyResult;
                    }
                    yyError = yyError.select("\"]\" expected", yyChoice1);
                    // First tries a list made only of numbers; for example "[1, -2, 3.5]" gives
                    // "1", "-2" and "3.5".
                    yyResult = pJSEDListNum(yyChoice1);
                    yyError = yyResult.select(yyError);
                    if (! yyResult.hasValue())
                        break pick1;
                    List<String> l = (List<String>)(yyResult.semanticValue());
                    yyResult = pw(yyResult.index);
                    yyError = yyResult.select(yyError);
                    if (! yyResult.hasValue())
                        break pick1;
                    int c2 = character(yyResult.index);
                    if (']' == c2) {
                        yyIndex = yyResult.index + 1;
                        yyResult = new xtc.parser.SemanticValue(l, yyIndex, yyError);
                        return yyResult;
                    }
                    // Numbers parsed but ']' missing; the location form is still tried below.
                    yyError = yyError.select("\"]\" expected", yyResult.index);
                } while (false);
                // Second list form, from the same index after '[': locations only. Numbers and
                // locations mixed in one array, as in "[1, #2]", fail both forms.
                pick1: do {
                    yyResult = pJSEDListLoc(yyChoice1);
                    yyError = yyResult.select(yyError);
                    if (! yyResult.hasValue())
                        break pick1;
                    List<String> l = (List<String>)(yyResult.semanticValue());
                    yyResult = pw(yyResult.index);
                    yyError = yyResult.select(yyError);
                    if (! yyResult.hasValue())
                        break pick1;
                    int c3 = character(yyResult.index);
                    if (']' == c3) {
                        yyIndex = yyResult.index + 1;
                        yyResult = new xtc.parser.SemanticValue(l, yyIndex, yyError);
                        return yyResult;
                    }
                    yyError = yyError.select("\"]\" expected", yyResult.index);
                } while (false);
            }
        } while (false);
        // Reached when there is no '[' or neither list form closed with ']'.
        yyError = yyError.select("j s e d array expected", yyStart);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>JSEDListNum</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDListNum(int yyStart)
            throws IOException {
        // Memo wrapper for the number list; the recursive tails come back through here.
        JsedColumn yyColumn = (JsedColumn)column(yyStart);
        if (null == yyColumn.chunk1) {
            yyColumn.chunk1 = new Chunk1();
        }
        if (null == yyColumn.chunk1.fJSEDListNum) {
            yyColumn.chunk1.fJSEDListNum = pJSEDListNum$1(yyStart);
        }
        return yyColumn.chunk1.fJSEDListNum;
    }

    /**
     * Actually parse for the <code>JSEDListNum</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDListNum$1(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        int yyChoice0;
        pick0: do {
            yyChoice0 = yyStart;
            // The list starts with a required number; its failure fails the list.
            yyResult = pJSEDNumber(yyChoice0);
            yyError = yyResult.select(yyError);
            if (! yyResult.hasValue())
                return yyError;
            String n = (String)(yyResult.semanticValue());
            // The one-element fallback ends here, before any whitespace or comma.
            int yyChoice1 = yyResult.index;
            pick1: do {
                yyResult = pw(yyChoice1);
                yyError = yyResult.select(yyError);
                if (! yyResult.hasValue())
                    break pick1;
                int c0 = character(yyResult.index);
                if (',' == c0) {
                    int yyIndex = yyResult.index + 1;
                    yyResult = pw(yyIndex);
                    yyError = yyResult.select(yyError);
                    if (! yyResult.hasValue())
                        break pick1;
                    yyResult = pJSEDListNum(yyResult.index);
                    yyError = yyResult.select(yyError);
                    if (! yyResult.hasValue())
                        break pick1;
                    List<String> l = (List<String>)(yyResult.semanticValue());
                    // New list of this number followed by the tail, for example "1" followed by
                    // "2" and "3".
                    List<String> l1 = new ArrayList<String>();
                    l1.add(n);
                    for (int i = 0; i < l.size(); i++) {
                        l1.add(l.get(i));
                    }
                    yyResult = yyResult.createValue(l1, yyError);
                    break pick0;
                }
                yyError = yyError.select("\",\" expected", yyResult.index);
            } while (false);
            // One-element list when no comma or no valid tail follows.
            List<String> l2 = new ArrayList<String>();
            l2.add(n);
            yyResult = new xtc.parser.SemanticValue(l2, yyChoice1, yyError);
        } while (false);


        return yyResult;
    }

    /**
     * Parse for the <code>JSEDListLoc</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDListLoc(int yyStart)
            throws IOException {
        // Memo wrapper for the location list; the recursive tails come back through here.
        JsedColumn yyColumn = (JsedColumn)column(yyStart);
        if (null == yyColumn.chunk1) {
            yyColumn.chunk1 = new Chunk1();
        }
        if (null == yyColumn.chunk1.fJSEDListLoc) {
            yyColumn.chunk1.fJSEDListLoc = pJSEDListLoc$1(yyStart);
        }
        return yyColumn.chunk1.fJSEDListLoc;
    }

    /**
     * Actually parse for the <code>JSEDListLoc</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDListLoc$1(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        int yyChoice0;
        pick0: do {
            yyChoice0 = yyStart;
            // The list starts with a required location; its failure fails the list.
            yyResult = pJSEDLoc(yyChoice0);
            yyError = yyResult.select(yyError);
            if (! yyResult.hasValue())
                return yyError;
            String l = (String)(yyResult.semanticValue());
            int yyChoice1 = yyResult.index;
            pick1: do {
                yyResult = pw(yyChoice1);
                yyError = yyResult.select(yyError);
                if (! yyResult.hasValue())
                    break pick1;
                int c0 = character(yyResult.index);
                if (',' == c0) {
                    int yyIndex = yyResult.index + 1;
                    yyResult = pw(yyIndex);
                    yyError = yyResult.select(yyError);
                    if (! yyResult.hasValue())
                        break pick1;
                    yyResult = pJSEDListLoc(yyResult.index);
                    yyError = yyResult.select(yyError);
                    if (! yyResult.hasValue())
                        break pick1;
                    List<String> l1 = (List<String>)(yyResult.semanticValue());
                    // New list of this location followed by the tail, in source order.
                    List<String> l2 = new ArrayList<String>();
                    l2.add(l);
                    for (int i = 0; i < l1.size(); i++) {
                        l2.add(l1.get(i));
                    }
                    yyResult = yyResult.createValue(l2, yyError);
                    break pick0;
                }
                yyError = yyError.select("\",\" expected", yyResult.index);
            } while (false);
            // One-element list when no comma or no valid tail follows the first location.
            List<String> l3 = new ArrayList<String>();
            l3.add(l);
            yyResult = new xtc.parser.SemanticValue(l3, yyChoice1, yyError);
        } while (false);


        return yyResult;
    }

    /**
     * Parse for the <code>JSEDBoolean</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDBoolean(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        // Tries "true" and then "false" from the same start index; the value returned is the
        // keyword text itself, not a Boolean.
        int yyChoice0 = yyStart;
        do {
            int yyIndex = yyChoice0;
            int c0 = character(yyIndex);
            if ('t' == c0) {
                yyIndex++;
                int c1 = character(yyIndex);
                if ('r' == c1) {
                    yyIndex++;
                    int c2 = character(yyIndex);
                    if ('u' == c2) {
                        yyIndex++;
                        int c3 = character(yyIndex);
                        if ('e' == c3) {
                            yyIndex++;
                            String s = "true";
                            yyResult = new xtc.parser.SemanticValue(s, yyIndex, yyError);
                            return yyResult;
                        }
                    }
                }
            }
        } while (false);
        do {
            int yyIndex = yyChoice0;
            int c1 = character(yyIndex);
            if ('f' == c1) {
                yyIndex++;
                int c2 = character(yyIndex);
                if ('a' == c2) {
                    yyIndex++;
                    int c3 = character(yyIndex);
                    if ('l' == c3) {
                        yyIndex++;
                        int c4 = character(yyIndex);
                        if ('s' == c4) {
                            yyIndex++;
                            int c5 = character(yyIndex);
                            if ('e' == c5) {
                                yyIndex++;
                                String s = "false";
                                yyResult = new xtc.parser.SemanticValue(s, yyIndex, yyError);
                                return yyResult;
                            }
                        }
                    }
                }
            }
        } while (false);
        // Neither keyword matched at the start index.
        yyError = yyError.select("j s e d boolean expected", yyChoice0);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>JSEDString</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDString(int yyStart)
            throws IOException {
        // Memo wrapper; strings are read as pair keys, location bodies, symbol names and plain
        // values, and a repeat attempt at the same index reuses the stored Result.
        JsedColumn yyColumn = (JsedColumn)column(yyStart);
        if (null == yyColumn.chunk1) {
            yyColumn.chunk1 = new Chunk1();
        }
        if (null == yyColumn.chunk1.fJSEDString) {
            yyColumn.chunk1.fJSEDString = pJSEDString$1(yyStart);
        }
        return yyColumn.chunk1.fJSEDString;
    }

    /**
     * Actually parse for the <code>JSEDString</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDString$1(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        pick0: do {
            int c0 = character(yyStart);
            // The string must open with a double quote.
            if ('\"' == c0) {
                int yyIndex = yyStart + 1;
                int yyChoice1 = yyIndex;
                int c1 = character(yyChoice1);
                // Two adjacent quotes give the empty string; this case is separate because
                // pJSEDCharacters needs at least one character.
                if ('\"' == c1) {
                    yyIndex = yyChoice1 + 1;
                    String str = "";
                    yyResult = new xtc.parser.SemanticValue(str, yyIndex, yyError);
                    return yyResult;
                }
                // Body: one or more characters, each an escape, raw whitespace or another allowed
                // character; a raw double quote ends it.
                yyResult = pJSEDCharacters(yyChoice1);
                yyError = yyResult.select(yyError);
                if (! yyResult.hasValue())
                    break pick0;
                String s = (String)(yyResult.semanticValue());
                int c2 = character(yyResult.index);
                // The closing quote is consumed but not kept; for example "ab" yields ab, with the
                // index after the second quote.
                if ('\"' == c2) {
                    yyIndex = yyResult.index + 1;
                    yyResult = new xtc.parser.SemanticValue(s, yyIndex, yyError);
                    return yyResult;
                }
            }
        } while (false);
        // No opening quote, or the body stopped at something other than a quote, such as a raw
        // control character, a bad escape or end of input.
        yyError = yyError.select("j s e d string expected", yyStart);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>JSEDCharacters</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDCharacters(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        int yyChoice0;
        pick0: do {
            int yyRepetition0;
            yyChoice0 = yyStart;
            // At least one character is required; the empty string is handled by the caller.
            yyResult = pJSEDCharacter(yyChoice0);
            yyError = yyResult.select(yyError);
            if (! yyResult.hasValue())
                return yyError;
            String s1 = (String)(yyResult.semanticValue());
            yyRepetition0 = yyResult.index;
            // Later characters go into an xtc cons list built by prepending, so it holds them in
            // reverse order.
            xtc.util.Pair<String> yyRepValue0 = xtc.util.Pair.empty();
            while (true) {
                yyResult = pJSEDCharacter(yyRepetition0);
                yyError = yyResult.select(yyError);
                if (! yyResult.hasValue()) {
                    // This failure only ends the repetition; it is not an error for the method.
                    yyResult = null;
                    break;
                }
                String yyValue = (String)(yyResult.semanticValue());
                yyRepetition0 = yyResult.index;
                yyRepValue0 = new xtc.util.Pair<String>(yyValue, yyRepValue0);
            }

            // Reversed back to source order before appending; for characters a, b, c, s1 grows
            // from "a" to "ab" to "abc".
            xtc.util.Pair<String> s2 = (xtc.util.Pair<String>)yyRepValue0.reverse();
            for (String s : s2.list()) s1 += s;
            // Ends at the first index where no character matched, normally the closing quote.
            yyResult = new xtc.parser.SemanticValue(s1, yyRepetition0, yyError);
        } while (false);


        return yyResult;
    }

    /**
     * Parse for the <code>JSEDCharacter</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDCharacter(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        int yyChoice0 = yyStart;
        do {
            int yyIndex = yyChoice0;
            int c0 = character(yyIndex);
            // A backslash starts an escape; if the escape fails, the whole method fails, because
            // the last alternative also rejects a backslash.
            if ('\\' == c0) {
                yyIndex++;
                char c = (char)(c0);
                // The escape's text already includes its backslash, so it is returned unchanged.
                yyResult = pJSEDEscapeSequence(yyIndex);
                yyError = yyResult.select(yyError);
                if (! yyResult.hasValue())
                    break;
                String str = (String)(yyResult.semanticValue());
                yyResult = yyResult.createValue(str, yyError);
                return yyResult;
            }
        } while (false);
        // Tab, CR, LF and space are accepted raw inside strings, even though tab, CR and LF are
        // control characters that the last alternative rejects.
        yyResult = pJSEDSpace(yyChoice0);
        yyError = yyResult.select(yyError);
        if (yyResult.hasValue()) {
            String str = (String)(yyResult.semanticValue());
            yyResult = yyResult.createValue(str, yyError);
            return yyResult;
        }
        // Any other character except control characters, the double quote and the backslash,
        // turned into a one-character string.
        yyResult = pJSEDCharacter$$Choice1(yyChoice0);
        yyError = yyResult.select(yyError);
        if (yyResult.hasValue()) {
            Character c = (Character)(yyResult.semanticValue());
            String str = String.valueOf(c);
            yyResult = yyResult.createValue(str, yyError);
            return yyResult;
        }
        yyError = yyError.select("j s e d character expected", yyChoice0);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse any single character that is not matched by <code>nonJSEDChar</code>.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDCharacter$$Choice1(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        boolean yyPredResult = false;
        // Negative lookahead: the predicate's match is only tested, never consumed, and its errors
        // are not merged into this method's error.
        xtc.parser.Result yyPredMatch = pNonJSEDChar(yyStart);
        if (yyPredMatch.hasValue())
            yyPredResult = true;
        if (! yyPredResult) {
            int c0 = character(yyStart);
            // End of input is not a character, so -1 fails here.
            if (-1 != c0) {
                int yyIndex = yyStart + 1;
                Character c = (char)(c0);
                yyResult = new xtc.parser.SemanticValue(c, yyIndex, yyError);
                return yyResult;
            }
        } else {
            yyError = yyError.select("j s e d character expected", yyStart);
        }
        yyError = yyError.select("j s e d character expected", yyStart);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>JSEDEscapeSequence</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDEscapeSequence(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        // Single-letter escapes come first; 'u' is not among them, so a unicode escape always
        // reaches the second alternative.
        yyResult = pJSEDEscapeCharacter(yyStart);
        yyError = yyResult.select(yyError);
        if (yyResult.hasValue()) {
            String ret = (String)(yyResult.semanticValue());
            yyResult = yyResult.createValue(ret, yyError);
            return yyResult;
        }
        yyResult = pUnicodeEscapeSequence(yyStart);
        yyError = yyResult.select(yyError);
        if (yyResult.hasValue()) {
            String ret = (String)(yyResult.semanticValue());
            yyResult = yyResult.createValue(ret, yyError);
            return yyResult;
        }

        // Neither form matched; no message of its own is added, only those the two alternatives
        // reported.
        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>JSEDEscapeCharacter</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDEscapeCharacter(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        String ret;
        // Called just after the backslash; returns the escape as text rather than the character it
        // stands for.
        int c0 = character(yyStart);
        if (-1 != c0) {
            int yyIndex = yyStart + 1;
            switch (c0) {
                case '\"':
                    // An escaped quote stays a two-character backslash and quote in the value.
                    ret = "\\\"";
                    yyResult = new xtc.parser.SemanticValue(ret, yyIndex, yyError);
                    return yyResult;
                case '\\':
                    ret = "\\\\";
                    yyResult = new xtc.parser.SemanticValue(ret, yyIndex, yyError);
                    return yyResult;
                case '/':
                    // The escaped slash is the one case that drops its backslash and gives just
                    // "/".
                    ret = "/";
                    yyResult = new xtc.parser.SemanticValue(ret, yyIndex, yyError);
                    return yyResult;
                case 'b':
                    // b, f, n, r and t keep their backslash as well, so an escaped n in the input
                    // yields the two characters backslash and n, not a newline.
                    ret = "\\b";
                    yyResult = new xtc.parser.SemanticValue(ret, yyIndex, yyError);
                    return yyResult;
                case 'f':
                    ret = "\\f";
                    yyResult = new xtc.parser.SemanticValue(ret, yyIndex, yyError);
                    return yyResult;
                case 'n':
                    ret = "\\n";
                    yyResult = new xtc.parser.SemanticValue(ret, yyIndex, yyError);
                    return yyResult;
                case 'r':
                    ret = "\\r";
                    yyResult = new xtc.parser.SemanticValue(ret, yyIndex, yyError);
                    return yyResult;
                case 't':
                    ret = "\\t";
                    yyResult = new xtc.parser.SemanticValue(ret, yyIndex, yyError);
                    return yyResult;
            }
        }
        yyError = yyError.select("j s e d escape character expected", yyStart);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>UnicodeEscapeSequence</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pUnicodeEscapeSequence(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        pick0: do {
            int c0 = character(yyStart);
            // Called after the backslash: requires 'u' followed by exactly four hex digits; fewer
            // fail the escape, and a fifth digit is left as an ordinary character.
            if ('u' == c0) {
                int yyIndex = yyStart + 1;
                char c = (char)(c0);
                yyResult = pHexDigit(yyIndex);
                yyError = yyResult.select(yyError);
                if (! yyResult.hasValue())
                    break pick0;
                String b1 = (String)(yyResult.semanticValue());
                yyResult = pHexDigit(yyResult.index);
                yyError = yyResult.select(yyError);
                if (! yyResult.hasValue())
                    break pick0;
                String b2 = (String)(yyResult.semanticValue());
                yyResult = pHexDigit(yyResult.index);
                yyError = yyResult.select(yyError);
                if (! yyResult.hasValue())
                    break pick0;
                String b3 = (String)(yyResult.semanticValue());
                yyResult = pHexDigit(yyResult.index);
                yyError = yyResult.select(yyError);
                if (! yyResult.hasValue())
                    break pick0;
                String b4 = (String)(yyResult.semanticValue());
                // Rebuilds the escape text with its backslash; the digits keep their case as
                // written and nothing is converted.
                String ret = "\\" + c + b1 + b2 + b3 + b4;
                yyResult = yyResult.createValue(ret, yyError);
                return yyResult;
            }
        } while (false);
        yyError = yyError.select("unicode escape sequence expected", yyStart);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>HexDigit</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pHexDigit(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        int c0 = character(yyStart);
        if (-1 != c0) {
            int yyIndex = yyStart + 1;
            // Accepts 0 to 9, A to F and a to f.
            switch (c0) {
                case '0': case '1': case '2': case '3': case '4':
                case '5': case '6': case '7': case '8': case '9':
                case 'A': case 'B': case 'C': case 'D': case 'E':
                case 'F':
                case 'a': case 'b': case 'c': case 'd': case 'e':
                case 'f':
                    // The one consumed character, read back from the input buffer.
                    String b = difference(yyStart, yyIndex);
                    yyResult = new xtc.parser.SemanticValue(b, yyIndex, yyError);
                    return yyResult;
            }
        }
        yyError = yyError.select("hex digit expected", yyStart);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>nonJSEDChar</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pNonJSEDChar(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        int c0 = character(yyStart);
        if (-1 != c0) {
            int yyIndex = yyStart + 1;
            char c = (char)(c0);
            // Code points 0 through 0x1F, the double quote and the backslash: characters a string
            // may not hold raw, apart from the whitespace that pJSEDCharacter admits first.
            if ('\0' <= c && c <= '\u001F' || '\"' == c || '\\' == c) {
                String s = c + "";
                yyResult = new xtc.parser.SemanticValue(s, yyIndex, yyError);
                return yyResult;
            }
        }
        yyError = yyError.select("non j s e d char expected", yyStart);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>JSEDNumber</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDNumber(int yyStart)
            throws IOException {
        // Memo wrapper; numbers are tried from plain values, number lists and location bodies.
        JsedColumn yyColumn = (JsedColumn)column(yyStart);
        if (null == yyColumn.chunk1) {
            yyColumn.chunk1 = new Chunk1();
        }
        if (null == yyColumn.chunk1.fJSEDNumber) {
            yyColumn.chunk1.fJSEDNumber = pJSEDNumber$1(yyStart);
        }
        return yyColumn.chunk1.fJSEDNumber;
    }

    /**
     * Actually parse for the <code>JSEDNumber</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDNumber$1(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        // yyOption0 follows the index through the optional parts and advances only when each part
        // matches.
        int yyOption0 = yyStart;
        String neg = null;
        do {
            int c0 = character(yyOption0);
            // Optional leading minus; when it is absent, only an expectation is recorded and
            // parsing continues.
            if ('-' == c0) {
                int yyIndex = yyOption0 + 1;
                String n = "-";
                neg = n; yyOption0 = yyIndex;
            } else {
                yyError = yyError.select("\"-\" expected", yyOption0);
            }
        } while (false);
        // Whitespace is skipped after the optional minus, and also when no minus is present, so a
        // number may begin with whitespace.
        yyResult = pw(yyOption0);
        yyError = yyResult.select(yyError);
        if (! yyResult.hasValue())
            return yyError;
        // The integer part is required; without it the method fails even if a minus was read.
        yyResult = pDecimalIntegerLiteral(yyResult.index);
        yyError = yyResult.select(yyError);
        if (! yyResult.hasValue())
            return yyError;
        String di = (String)(yyResult.semanticValue());
        yyOption0 = yyResult.index;
        String frac = null;
        do {
            // Optional fraction; a '.' without digits fails this option and leaves the index
            // before the '.'.
            yyResult = pJSEDFraction(yyOption0);
            yyError = yyResult.select(yyError);
            if (! yyResult.hasValue())
                break;
            String f = (String)(yyResult.semanticValue());
            frac = f; yyOption0 = yyResult.index;
        } while (false);
        String exp = null;
        do {
            // Optional exponent, tried after the fraction or after the integer part.
            yyResult = pExponentPart(yyOption0);
            yyError = yyResult.select(yyError);
            if (! yyResult.hasValue())
                break;
            String e = (String)(yyResult.semanticValue());
            exp = e; yyOption0 = yyResult.index;
        } while (false);
        // Reassembles the parts without any whitespace: "- 12.50E-3" gives neg "-", di "12", frac
        // ".50" and exp "e-3", so num is "-12.50e-3".
        String num = di;
        if (null != neg) num = "-" + num;
        if (null != frac) num += frac;
        if (null != exp) num += exp;
        // The number ends after the last part that matched.
        yyResult = new xtc.parser.SemanticValue(num, yyOption0, yyError);


        return yyResult;
    }

    /**
     * Parse for the <code>DecimalIntegerLiteral</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pDecimalIntegerLiteral(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        int yyChoice0;
        pick0: do {
            yyChoice0 = yyStart;
            do {
                int yyIndex = yyChoice0;
                int c0 = character(yyIndex);
                // A leading zero is a complete integer on its own: for "012", only "0" is consumed
                // and "12" is left for the caller.
                if ('0' == c0) {
                    yyIndex++;
                    String zero = "0";
                    yyResult = new xtc.parser.SemanticValue(zero, yyIndex, yyError);
                    return yyResult;
                }
            } while (false);
            pick1: do {
                int c0 = character(yyChoice0);
                if (-1 != c0) {
                    int yyIndex = yyChoice0 + 1;
                    char c1 = (char)(c0);
                    // Otherwise a digit from 1 to 9 followed by any further digits; for example
                    // "305" gives '3' plus "05".
                    if ('1' <= c1 && c1 <= '9') {
                        int yyOption2 = yyIndex;
                        String dd = null;
                        // Further digits are optional, so a single digit like "7" succeeds with dd
                        // null.
                        do {
                            yyResult = pDecimalDigits(yyOption2);
                            yyError = yyResult.select(yyError);
                            if (! yyResult.hasValue())
                                break;
                            String d = (String)(yyResult.semanticValue());
                            dd = d; yyOption2 = yyResult.index;
                        } while (false);
                        String c = c1 + "";
                        if (null != dd) c += dd;
                        yyResult = new xtc.parser.SemanticValue(c, yyOption2, yyError);
                        return yyResult;
                    }
                }
                // Neither a zero nor a digit from 1 to 9 is at the start.
                yyError = yyError.select("decimal integer literal expected", yyChoice0);
            } while (false);
        } while (false);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>JSEDFraction</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDFraction(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        pick0: do {
            int c0 = character(yyStart);
            // A '.' must be followed by at least one digit; ".5" gives ".5" with the dot kept.
            if ('.' == c0) {
                int yyIndex = yyStart + 1;
                yyResult = pDecimalDigits(yyIndex);
                yyError = yyResult.select(yyError);
                if (! yyResult.hasValue())
                    break pick0;
                String dd = (String)(yyResult.semanticValue());
                String d = "." + dd;
                yyResult = yyResult.createValue(d, yyError);
                return yyResult;
            }
        } while (false);
        yyError = yyError.select("j s e d fraction expected", yyStart);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>DecimalDigits</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pDecimalDigits(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        int yyRepetition1 = yyStart;
        boolean yyRepeated1 = false;
        // Greedy loop over ASCII digits; it stops at the first non-digit or at end of input.
        while (true) {
            int c0 = character(yyRepetition1);
            if (-1 == c0)
                break;
            int yyIndex = yyRepetition1 + 1;
            switch (c0) {
                case '0': case '1': case '2': case '3': case '4':
                case '5': case '6': case '7': case '8': case '9':
                    yyRepetition1 = yyIndex;
                    yyRepeated1 = true;
                    continue;
            }
            break;
        }
        // At least one digit is required, and the matched run is read back from the buffer as
        // text.
        if (yyRepeated1) {
            String digit = difference(yyStart, yyRepetition1);
            yyResult = new xtc.parser.SemanticValue(digit, yyRepetition1, yyError);
            return yyResult;
        }
        yyError = yyError.select("decimal digits expected", yyStart);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>ExponentPart</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pExponentPart(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        int c0 = character(yyStart);
        if (-1 != c0) {
            int yyIndex = yyStart + 1;
            switch (c0) {
                // Either letter case is accepted, but the result always uses a lowercase e; "E+5"
                // gives "e+5".
                case 'e': case 'E':
                    int yyOption2 = yyIndex;
                    Character sign = null;
                    do {
                        // Optional sign; when it is absent, the digits are read right after the e.
                        yyResult = pExponentPart$$Choice1(yyOption2);
                        yyError = yyResult.select(yyError);
                        if (! yyResult.hasValue())
                            break;
                        Character s = (Character)(yyResult.semanticValue());
                        sign = s; yyOption2 = yyResult.index;
                    } while (false);
                    yyResult = pDecimalDigits(yyOption2);
                    yyError = yyResult.select(yyError);
                    // Digits are required after the e and any sign; this break leaves the switch
                    // and fails with the exponent error.
                    if (! yyResult.hasValue())
                        break;
                    String d = (String)(yyResult.semanticValue());
                    String exp;
                    if (sign == null) 
                        exp = "e" + d;
                    else
                         exp = "e" + sign + d;
                    yyResult = yyResult.createValue(exp, yyError);
                    return yyResult;
            }
        }
        yyError = yyError.select("exponent part expected", yyStart);

        yyResult = yyError;

        return yyResult;
    }
    /**
     * Reads one '+' or '-' and returns it as a Character; with neither present, it fails with the
     * exponent message.
     */
    private xtc.parser.Result pExponentPart$$Choice1(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        int c0 = character(yyStart);
        if ('+' == c0) {
            int yyIndex = yyStart + 1;
            Character c = (char)(c0);
            yyResult = new xtc.parser.SemanticValue(c, yyIndex, yyError);
            return yyResult;
        }
        c0 = character(yyStart);
        if ('-' == c0) {
            int yyIndex = yyStart + 1;
            Character c = (char)(c0);
            yyResult = new xtc.parser.SemanticValue(c, yyIndex, yyError);
            return yyResult;
        }
        yyError = yyError.select("exponent part expected", yyStart);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>EndOfFile</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pEndOfFile(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        // An optional SUB character (0x1a) may precede the trailing whitespace.
        int yyOption0 = yyStart;
        do {
            int c0 = character(yyOption0);
            if (26 == c0) {
                int yyIndex = yyOption0 + 1;
                yyOption0 = yyIndex;
            } else {
                yyError = yyError.select("\"\\u001a\" expected", yyOption0);
            }
        } while (false);
        // Whitespace after the optional SUB character is skipped.
        yyResult = pw(yyOption0);
        yyError = yyResult.select(yyError);
        if (! yyResult.hasValue())
            return yyError;
        int yyIndex = yyResult.index;
        boolean yyPredResult = false;
        // Succeeds only if no character remains; the index stays at the end and the value is null.
        int c0 = character(yyIndex);
        if (-1 != c0)
            yyPredResult = true;
        if (! yyPredResult) {
            Void yyValue = null;
            yyResult = yyResult.createValue(yyValue, yyError);
            return yyResult;
        }
        // The error is placed at the start of the attempted end, not at the leftover character.
        yyError = yyError.select("end of file expected", yyStart);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>w</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pw(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        // Zero or more Space matches; this method never fails, so callers' checks on its result
        // always pass.
        int yyRepetition0 = yyStart;
        while (true) {
            yyResult = pSpace(yyRepetition0);
            yyError = yyResult.select(yyError);
            if (! yyResult.hasValue()) {
                yyResult = null;
                break;
            }
            yyRepetition0 = yyResult.index;
        }

        Void s = null;
        // The index returned is the first position that is not tab, CR, LF or space.
        yyResult = new xtc.parser.SemanticValue(s, yyRepetition0, yyError);
        return yyResult;
    }

    /**
     * Parse for the <code>Space</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pSpace(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        int yyChoice0 = yyStart;
        int c0 = character(yyChoice0);
        // Accepts exactly one tab, LF, CR or space; no other whitespace, such as a form feed,
        // counts.
        if ('\t' == c0) {
            int yyIndex = yyChoice0 + 1;
            Void s = null;
            yyResult = new xtc.parser.SemanticValue(s, yyIndex, yyError);
            return yyResult;
        }
        int c1 = character(yyChoice0);
        if (-1 != c1) {
            int yyIndex = yyChoice0 + 1;
            switch (c1) {
                case '\n':
                    Void s = null;
                    yyResult = new xtc.parser.SemanticValue(s, yyIndex, yyError);
                    return yyResult;
                case '\r':
                    Void s1 = null;
                    yyResult = new xtc.parser.SemanticValue(s1, yyIndex, yyError);
                    return yyResult;
            }
        }
        // c1 holds the same character as c0, since both read the same index.
        if (' ' == c1) {
            int yyIndex = yyChoice0 + 1;
            Void s = null;
            yyResult = new xtc.parser.SemanticValue(s, yyIndex, yyError);
            return yyResult;
        }
        yyError = yyError.select("space expected", yyChoice0);

        yyResult = yyError;

        return yyResult;
    }

    /**
     * Parse for the <code>JSEDSpace</code> production.
     *
     * @param yyStart The index.
     * @return The result.
     * @throws IOException Signals an I/O error.
     */
    private xtc.parser.Result pJSEDSpace(int yyStart)
            throws IOException {

        ParseError yyError = ParseError.DUMMY;

        xtc.parser.Result yyResult = null;

        String s;
        int c0 = character(yyStart);
        if (-1 != c0) {
            int yyIndex = yyStart + 1;
            // Same four characters as pSpace, but returned as text so they become part of the
            // string content.
            switch ((char)(c0)) {
                case '\t':
                    s = "\t";
                    yyResult = new xtc.parser.SemanticValue(s, yyIndex, yyError);
                    return yyResult;
                case '\r':
                    s = "\r";
                    yyResult = new xtc.parser.SemanticValue(s, yyIndex, yyError);
                    return yyResult;
                case '\n':
                    s = "\n";
                    yyResult = new xtc.parser.SemanticValue(s, yyIndex, yyError);
                    return yyResult;
                case ' ':
                    s = " ";
                    yyResult = new xtc.parser.SemanticValue(s, yyIndex, yyError);
                    return yyResult;
            }
        }
        yyError = yyError.select("j s e d space expected", yyStart);

        yyResult = yyError;

        return yyResult;
    }

}
