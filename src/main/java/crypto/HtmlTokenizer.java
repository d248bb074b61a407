/*
 * Turns markup text, fed in chunks through appendText, into handler events and optionally a tree
 * of PathNode2 nodes. Each chunk is appended to buffer, and scan runs a character state machine
 * from position to the new end. The state and the buffer offsets survive between calls, so a tag
 * or entity split across chunks resumes where it stopped. The states mark spans with offsets such
 * as tokenStart, textEnd, textStart and tokenEnd, and helpers like flushPending, startElement,
 * closeElement, finishAttribute, comment and flushText turn each span into events and then move
 * pendingStart past it. With trackElements set, openTags, tagStack and namespaceScope are kept in
 * step on start and end tags; with buildTree set, nodes are linked below rootNode and currentNode
 * follows the nesting.
 */
package crypto;

import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Streaming markup tokenizer.
 *
 * Input is appended to a StringBuilder and scanned by a state machine that
 * reports text, elements, attributes, comments, declarations, processing
 * instructions and CDATA sections to an optional {@link TokenHandler}. When
 * tree building is enabled, a tree of {@link PathNode2} nodes is built as well.
 */
public class HtmlTokenizer extends CipherSettings {

	/**
	 * Splits the attribute part of a processing instruction in state 21; group 1 of each match is
	 * taken as the name and group 3 as the value.
	 */
	public static RegexPattern attrMatcher = new RegexPattern(StringTable.get(0, 54, 55), 0);
	public static final String rawTextTag = StringTable.get(54, 6, 113);
	public static final String namespaceAttrPrefix = StringTable.get(60, 5, 31);
	/**
	 * Prefixed to the tag name in error 201, which is raised when an end tag does not match the
	 * innermost open tag.
	 */
	public static final String errorPrefix = StringTable.get(65, 24, 73);

	/**
	 * Start of text seen but not yet reported; flushPending reports from tokenStart up to textEnd
	 * and then moves it forward.
	 */
	public int tokenStart;
	public PathNode2 lastPathNode;
	public int entityStart;
	public int tokenEnd;
	/**
	 * Number of characters deleted from the front of buffer while accumulate is false, so
	 * baseOffset plus a buffer offset gives the offset in the whole input.
	 */
	public int baseOffset;
	public String lastPath;
	public int textStart;
	public int textEnd;
	public int tagStart;
	/**
	 * Index of the terminator of the last entity, so entityStart up to refEnd is the entity name
	 * without '&' and terminator.
	 */
	public int refEnd;
	/**
	 * Everything before pendingStart has already been turned into events; appendText deletes up to
	 * this index when accumulate is false.
	 */
	public int pendingStart;
	/**
	 * End of the last markup or text run consumed; most event helpers copy it into pendingStart.
	 */
	public int markupEnd;

	/*
	 * Tokenizer properties
	 */
	public byte[] activeCharFlags = charFlags;
	/**
	 * Current state of the scan machine; 0 is plain text and the other values are the cases in
	 * scan. It survives between appendText calls so a token split across chunks resumes where it
	 * stopped.
	 */
	public int state = 0;
	public StringCache textDecoder = null;
	public String currentTagName = null;
	public String attributeText = null;
	public StringBuilder buffer = null;
	/**
	 * When set, start tags are pushed on openTags and tagStack and names are resolved against
	 * namespaceScope, so a mismatched end tag throws.
	 */
	public boolean trackElements = false;
	public boolean buildTree = false;
	/**
	 * When true the whole input stays in buffer, which node offsets and the node content query in
	 * applyArgument rely on; when false appendText deletes consumed text before adding a chunk.
	 */
	public boolean accumulate = true;
	public boolean strictMode = true;
	public boolean lenient = false;
	public boolean commentTolerant = false;
	/**
	 * Names of open start tags, pushed in the name loop and removed by closeElement, which throws
	 * 201 when the end tag name differs from the last entry.
	 */
	public Vector openTags = null;
	public Vector namespaceDecls = null;
	public boolean recordNamespaces = true;
	public boolean eagerNodes = true;
	/**
	 * Attributes of the tag being scanned. The text state swaps in a new Vector at every '<'
	 * unless preserveAttributes is set, so a PathNode2 made for the previous tag keeps its own
	 * list.
	 */
	public Vector attributes = null;
	public PathNode2 rootNode = null;
	public PathNode2 currentNode = null;
	/**
	 * Bit 1 lets resolveQName report an unknown prefix instead of throwing, bit 2 does the same
	 * for resolveAttributeName; the value 3 sets both.
	 */
	public int featureFlags = 3;
	public boolean splitOnNewline = true;
	public boolean rawText = false;
	public boolean ignoreWhitespace = false;
	public boolean reportErrors = false;
	/**
	 * Index in buffer of the next character scan reads; while a character is handled it sits at
	 * position - 1.
	 */
	public int position = 0;
	/**
	 * Collects an attribute value piece by piece while decodingText is set: raw runs between
	 * entities and each decoded entity, finished by takeValue.
	 */
	public StringBuffer decodedText = new StringBuffer();
	public boolean decodingText = false;
	public TokenHandler handler = null;
	public boolean autoFinish = true;
	public boolean numericNames = false;
	public boolean skipEntities = false;
	public boolean keepPrefix = true;
	public boolean decodeEntityCallback = false;
	public boolean preserveAttributes = false;
	public int markupVersion = 0;
	/**
	 * QNames of open elements when trackElements is set; popOrFindTag pushes one per start tag and
	 * pops when an end tag's raw name matches the top.
	 */
	public Stack<QName> tagStack = new Stack<>();
	/**
	 * Stack of namespace declaration lists; its pendingNulls counter is raised on each tracked
	 * start tag and lowered in closeElement, which removes a list only when the counter is already
	 * zero.
	 */
	public ElementIndex namespaceScope;

	/**
	 * Creates an HtmlTokenizer with an optional callback handler.
	 *
	 * @param handler
	 *            a {@link TokenHandler} to receive events, or any other
	 *            object (ignored)
	 * @param output
	 *            passed on to the superclass
	 */
	public HtmlTokenizer(Object handler, Object output) {
		super( output );
		
		// A handler that is not a TokenHandler is dropped, so no events are sent while scanning
		// still runs.
		if(handler instanceof TokenHandler) {
			this.handler = (TokenHandler)handler;
		}
		/* Initialize internal structures */
		this.openTags = new Vector<>();
		this.namespaceScope = new ElementIndex();
		this.attributes = new Vector<>();
		this.namespaceDecls = new Vector<>();
		// resetState clears openTags, namespaceScope, attributes and namespaceDecls, so these must
		// exist before this call.
		resetState();
	}

	/**
	 * Returns the text content of the current node, or an empty string when
	 * there is no current node.
	 */
	public String getText() {
		PathNode2 node = this.currentNode;
		if (node == null)
			return "";
		return node.content.toString();
	}

	/**
	 * Reports a finished CDATA section to the handler and, when building the
	 * tree, appends its text to the current node.
	 */
	public final void flushText() {
		// States 24 and 25 call this with textStart just after "<![" and tokenEnd at the second
		// '[', so content is the section keyword; for "<![CDATA[x]]>" the keyword is CDATA and the
		// text from tokenStart to textEnd is x.
		String content = getToken();
		String text;
		if (textEnd > tokenStart)
			text = currentText();
		else
			text = "";
		String name = content.trim();
		if (handler != null)
			handler.section(name, text);

		// Only a keyword equal to the fixed name from the string table adds its text to the node;
		// other sections reach the handler only.
		if (buildTree && content.equals(StringTable.get(950, 5, 73))
				&& this.currentNode != null) {
			PathNode2 node = this.currentNode;
			node.content = TextUtil.appendStrings(new StringBuilder(), node.content, text);
		}

		// The section has been consumed, so pendingStart moves past it and new text starts at the
		// current position.
		pendingStart = markupEnd;
		textStart = tokenStart = position;
	}

	/**
	 * Ends an element. isEmpty is true for a self-closing tag, whose name is currentTagName;
	 * otherwise the name is interned from textStart to tokenEnd as left by the end-tag state.
	 */
	public final void closeElement(boolean isEmpty) throws ValidationException {
		boolean keepScope = false;

		// Text before the end tag must be reported and appended to the node before endElement, or
		// it would land in the parent.
		flushPending(0);
		String tagName;
		if (isEmpty)
			tagName = this.currentTagName;
		else
			tagName = textDecoder.intern(buffer, textStart, tokenEnd);

		// Reaching the end tag of the raw text element lets scan recognise start tags again.
		if (rawText && tagName.equalsIgnoreCase(rawTextTag)) {
			rawText = false;
		}

		if (!buildTree && !trackElements) {
			String localName = keepPrefix ? tagName : stripPrefix(tagName);
			if (handler != null)
				handler.endElement( "", localName, tagName, isEmpty);
		} else {
			QName qname;
			if (trackElements) {
				// Pops the matching QName from tagStack, or resolves the name afresh when it
				// differs from the top.
				qname = popOrFindTag(tagName, false);
			} else {
				qname = new QName(keepPrefix ? tagName : stripPrefix(tagName));
			}
			if (buildTree) {
				PathNode2 node = currentNode;
				if (node != null) {
					// level gets the end of the end tag and position the index where the end tag
					// starts; for a self-closing tag position equals flags, so the content span
					// from flags to position is empty.
					node.level = position;
					if (isEmpty)
						node.position = node.flags;
					else
						node.position = tagStart;

					// With ignoreWhitespace, an element whose content is still empty takes the raw
					// span as content if every character in it has whitespace bit 1, so "<a>
					// \n</a>" gets " \n".
					if (ignoreWhitespace
							&& currentNode.getContent().length() == 0) {
						PathNode2 emptyNode = currentNode;
						if (emptyNode.position > emptyNode.flags) {
							boolean isWhitespace = true;
							for (int i = emptyNode.flags; isWhitespace
									&& i < currentNode.position; i++) {
								if ((activeCharFlags[buffer.charAt(i)] & 1) == 0) {
									isWhitespace = false;
								}
							}
							String content = Base64Utils.substringBuilder(buffer,
									currentNode.flags, currentNode.position);
							if (isWhitespace) {
								currentNode.content = content;
							}
						}
					}
				}
			}
			// The parent is taken before the handler call and becomes currentNode afterwards; a
			// root has no parent, so currentNode stays on it.
			PathNode2 current = currentNode == null ? null : currentNode.parent;

			String nsUri = qname.namespace;
			String lName = qname.localName;
			if (this.handler != null)
				handler.endElement( nsUri, lName,
						tagName, isEmpty);
			if (buildTree && current != null) {
				currentNode = current;
			}

			if (trackElements) {
				// Tracking needs the end tag to name the innermost open element; "<a><b></a>"
				// throws 201 at "</a>" because b is last.
				if (this.openTags.isEmpty()
						|| !tagName.equals(this.openTags.lastElement())) {
					throw new ValidationException(201,
							TextUtil.appendStrings(new StringBuilder(), errorPrefix, tagName));
				}

				this.openTags
						.removeElementAt(this.openTags.size() - 1);

				// Every namespace in the current scope list is ended in list order.
				List<NamedValue> list = this.namespaceScope.currentList;
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						String ns = ((NamedValue) list.get(i)).value;
						if (this.handler != null)
							handler.endNamespace(ns);
					}
				}

				// Example: with pendingNulls 2 the count drops to 1 and the method returns with no
				// list removed; at 1 it drops to 0 and the lists are kept; at 0 the last list is
				// removed. currentList then points at the new last list, or null when none is
				// left.
				ElementIndex nsIndex = namespaceScope;
				int pending = nsIndex.pendingNulls;
				if (pending > 0) {
					nsIndex.pendingNulls = pending - 1;
					if (nsIndex.pendingNulls != 0) {
						// The early return still moves textStart and pendingStart past the end
						// tag, as the normal exit below does.
						textStart = position;
						pendingStart = markupEnd;
						return;
					}
					keepScope = true;
				}
				int count = nsIndex.lists.size();

				if (!keepScope && count > 0) {
					count--;
					nsIndex.lists.remove(count);
				}
				nsIndex.currentList = (count > 0) ? (List<NamedValue>) nsIndex.lists
						.get(count - 1) : null;
			}
		}
		textStart = position;
		pendingStart = markupEnd;
	}

	/**
	 * Reports a start tag named by currentTagName; isEmpty marks a self-closing tag, which
	 * emptyElement closes right after.
	 */
	public final void startElement(boolean isEmpty) throws ValidationException {

		/*
		 * Enter raw text mode for the raw text tag
		 */
		if (currentTagName.length() == 6
				&& Base64Utils.equalsIgnoreCaseStr(rawTextTag, currentTagName)) {
			rawText = true;
		}

		// Without tracking or a tree the element is reported with an empty namespace URI and no
		// QName is kept.
		if (!buildTree && !trackElements) {
			String localName = keepPrefix ? currentTagName
					: stripPrefix(currentTagName);

			String lName = currentTagName;

			if (handler != null)
				handler.startElement( "", localName, lName,
						isEmpty);
		} else {
			QName qname = null;
			if (trackElements) {
				// Resolves the name against namespaceScope and pushes the QName on tagStack for
				// the matching end tag.
				qname = popOrFindTag(
						currentTagName, true);
			} else {
				qname = new QName(keepPrefix ? currentTagName
						: stripPrefix(currentTagName));
			}
			String nsUri = qname.namespace;
			String lName = qname.localName;
			String tagName = currentTagName;

			if (handler != null)
				handler.startElement(nsUri, lName, tagName,
						isEmpty);
			/*
			 * Add the element to the tree
			 */
			if (buildTree) {
				// The node takes the current attributes and namespaceDecls vectors with tagStart
				// and position as offsets; the text state replaces attributes at the next '<', so
				// the node keeps this list.
				PathNode2 node = new PathNode2(currentNode, qname, attributes,
						namespaceDecls, tagStart, position);
				currentNode = node;
				PathNode2 parent = node.parent;
				// A node without a parent becomes rootNode, so a later top-level element replaces
				// the root.
				if (parent == null) {
					rootNode = node;
				} else {
					parent.addChild(node);
				}
				// A failed earlier lookup leaves lastPath set with a null lastPathNode; clearing
				// lastPath makes resolvePath search again now that a node has been added.
				if (lastPathNode == null
						&& lastPath != null && lastPath.length() > 0) {
					lastPath = "";
				}
			}
		}
		// The whole start tag counts as consumed.
		pendingStart = markupEnd;
	}

	/**
	 * The body runs from textStart, set after "<!--", to tokenEnd before "-->"; text before the
	 * comment is flushed first so events keep input order.
	 */
	public final void comment() {
		flushPending(0);
		String body = getToken();
		if (handler != null)
			handler.comment(body);
		pendingStart = markupEnd;
	}

	/**
	 * Controls whether a tree of {@link PathNode2} nodes is built during
	 * tokenization.
	 *
	 * <p>When enabled, element tracking and input accumulation are enabled as
	 * well; when disabled, input accumulation is switched off.</p>
	 *
	 * @param enable true to build the tree
	 */
	public void setBuildTree(boolean enable) {
		// A tree needs tracked QNames and buffer offsets that stay valid, so both are switched on;
		// turning the tree off also lets appendText drop consumed input.
		this.buildTree = enable;
		if (enable) {
			this.trackElements = true;
			this.accumulate = true;
		} else {
			this.accumulate = false;
		}
	}

	/**
	 * Drops every buffer and tree reference; resetState dereferences openTags, namespaceScope,
	 * attributes and namespaceDecls, so it cannot run after this unless they are created again.
	 */
	@Override
	public void onStateChanged(boolean mode) {

		/*
		 * Release input objects and allocations
		 */
		openTags = null;
		namespaceScope = null;
		attributes = null;
		namespaceDecls = null;
		textDecoder = null;
		rootNode = null;
		currentNode = null;
		buffer = null;
	}

	/**
	 * The start event comes before the end event, and closeElement with true reads currentTagName
	 * instead of the buffer.
	 */
	public final void emptyElement() throws ValidationException {
		startElement(true);
		closeElement(true);
	}

	/**
	 * Returns the buffer text from {@link #tokenStart} to {@link #textEnd},
	 * or an empty string if that range is empty.
	 */
	public String currentText() {
		return textEnd <= tokenStart ? "" : Base64Utils
				.substringBuilder(buffer, tokenStart, textEnd);
	}

	/**
	 * Reports pending text. Mode 0 emits all text, 1 passes it to the handler
	 * as plain text, 2 emits text without trailing whitespace (unless
	 * whitespace is kept) and passes the rest as plain text, 3 emits text
	 * without trailing whitespace.
	 */
	public final void flushPending(int mode) {
		// Nothing pending: tokenStart moves to position, except in state 8 with whitespace kept,
		// where it stays at the tag end so flushPending(1) can still pass the whitespace run on.
		if (tokenStart >= textEnd) {
			if (ignoreWhitespace || state != 8) {
				tokenStart = position;
			}
			return;
		}

		String value;
		switch (mode) {
		// The whole run goes to emitText and to the node content.
		case 0:
			value = currentText();
			emitText(value);

			if (buildTree && currentNode != null) {
				currentNode.content = TextUtil.appendStrings(new StringBuilder(), currentNode.content, value);
			}
			break;
		case 1:
			value = currentText();
			if (handler != null)
				handler.text(value);
			break;
		// Example: pending "ab  " from 0 to 4 with whitespace not ignored gives stop 2, so "ab" is
		// emitted and the two spaces go to handler.text without reaching the node.
		case 2: {
			int stop = textEnd;
			if (!ignoreWhitespace) {
				while (stop > tokenStart
						&& (activeCharFlags[buffer.charAt(stop - 1)] & 1) != 0) {
					stop--;
				}
			}
			if (stop > tokenStart) {
				value = Base64Utils.substringBuilder(buffer, tokenStart, stop);
				emitText(value);

				if (buildTree && currentNode != null) {
					currentNode.content = TextUtil.appendStrings(new StringBuilder(), currentNode.content,
							value);
				}
			}

			if (stop < textEnd) { /* Whitespace follows the text */
				value = Base64Utils.substringBuilder(buffer, stop, textEnd);
				if (handler != null)
					handler.text(value);
			}
			break;
		}
		// Called at each newline. For "ab\n" stop falls to 2, "ab" is emitted, and tokenStart
		// stays at 2, so the newline remains pending and is reported with the next flush.
		case 3: {
			int stop = textEnd;
			while (stop > tokenStart
					&& (activeCharFlags[buffer.charAt(stop - 1)] & 1) != 0) {
				stop--;
			}
			if (stop > tokenStart) {
				value = Base64Utils.substringBuilder(buffer, tokenStart, stop);
				emitText(value);
				pendingStart = markupEnd;

				if (buildTree && currentNode != null) {
					currentNode.content = TextUtil.appendStrings(new StringBuilder(), currentNode.content,
							value);
				}
			}
			tokenStart = stop;
			return;
		}
		default:
		}

		// pendingStart and tokenStart move past the reported text.
		pendingStart = markupEnd;
		tokenStart = textEnd;
	}

	/**
	 * Returns the buffer text between {@link #textStart} and
	 * {@link #tokenEnd}.
	 */
	public String getToken() {
		return Base64Utils.substringBuilder(buffer, textStart, tokenEnd);
	}

	/**
	 * Returns the value of the attribute just scanned, including decoded
	 * entity references when any were seen.
	 */
	public String takeValue() {
		// While decoding, decodedText already holds the pieces up to the last entity and only the
		// raw tail from textStart to tokenEnd is added. For b="x&amp;y" state 17 adds x and the
		// entity, and the closing quote adds y; the entity becomes & only when decodeEntity
		// decodes it.
		if (decodingText) {
			int buflen = textStart;
			if (buflen < tokenEnd) {
				decodedText.append(Base64Utils.substringBuilder(buffer, textStart,
						tokenEnd));
			}
			return decodedText.toString();
		} else {
			return tokenEnd <= textStart ? "" : Base64Utils.substringBuilder(
					buffer, textStart, tokenEnd);
		}
	}

	/**
	 * Returns true when bit 1 of the feature flags is set; unknown element
	 * namespaces are then reported instead of thrown.
	 */
	public boolean isFlagOneSet() {
		return (featureFlags & 1) != 0;
	}

	public final void finishAttribute() {
		// With tracking, names starting with namespaceAttrPrefix declare a namespace; the prefix
		// is the part after the first ':' or empty when there is none, and the URI is the raw
		// token with no entity decoding.
		if (trackElements && attributeText.startsWith(namespaceAttrPrefix)) {
			/* Handle namespace declarations */
			int splitAt = attributeText.indexOf(":");
			String prefix = splitAt > 0 ? Base64Utils.substringFrom(
					attributeText, splitAt + 1) : "";
			String namespaceUri = getToken();
			NamedValue entry = new NamedValue(namespaceUri, prefix);

			if (this.recordNamespaces)
				namespaceDecls.add(entry);
			// The entry always joins namespaceScope, but is recorded in namespaceDecls only when
			// recordNamespaces is set.
			namespaceScope.add(entry);

			/* Attributes seen before the declaration get its namespace */
			for (int i = 0; i < attributes.size(); i++) {
				Attribute2 a = (Attribute2) attributes.get(i);
				if (a != null && prefix.equals(a.prefix)) {
					a.namespace = namespaceUri;
				}
			}
			if (handler != null)
				handler.startNamespace(prefix, namespaceUri);
		} else if (preserveAttributes) {
			takeValue();
		} else {
			QName qname = null;
			try {
				// An unknown prefix throws here only when feature bit 1 is off; the catch then
				// keeps the attribute under its full name with no namespace.
				qname = resolveQName(attributeText);
			} catch (ValidationException e) /* namespace not found */{
				qname = new QName(attributeText);
			}
			String aName = qname.localName;
			String nsUri = qname.namespace;
			String prefix = qname.prefix;
			String value = takeValue();
			attributes.add(new Attribute2(aName, nsUri, prefix, value));
		}
		// Clearing these makes the next attribute start at the current position and read its value
		// raw until an entity shows up.
		attributeText = "";
		textStart = position;
		decodingText = false;
	}

	/**
	 * Returns true when bit 2 of the feature flags is set; unknown attribute
	 * and tag namespaces are then reported instead of thrown.
	 */
	public boolean isDecodeEntities() {
		return (featureFlags & 2) != 0;
	}

	/**
	 * Returns true when malformed markup is accepted without an exception.
	 */
	public final boolean canAcceptMarkup() {
		return !trackElements || this.lenient;
	}

	/**
	 * Resets the tokenizer to its initial state so it can be reused for
	 * another document.
	 */
	public final void resetState() {
		// Every offset and the state go back to zero because a new empty buffer is created below.
		this.state = 0;
		this.rawText = false;
		this.currentTagName = "";
		this.attributeText = "";
		this.position = 0;
		this.tagStart = 0;
		this.pendingStart = 0;
		this.markupEnd = 0;
		this.baseOffset = 0;
		this.tokenStart = 0;
		this.textEnd = 0;
		this.textStart = 0;
		this.tokenEnd = 0;
		this.entityStart = 0;
		this.refEnd = 0;
		/* Reset element nesting and namespace scopes */
		this.openTags.clear();
		ElementIndex scope = this.namespaceScope;
		scope.lists.clear();
		scope.currentList = null;
		scope.pendingNulls = 0;
		rootNode = null;
		currentNode = null;
		attributes.clear();
		namespaceDecls.clear();
		// A fresh StringCache and buffer, so interned names and text of the previous document are
		// not kept.
		textDecoder = new StringCache();
		buffer = new StringBuilder();
		this.selectNode(StringTable.get(425, 5, 126));
	}

	/**
	 * Returns a resolved qualified name
	 */
	public final QName resolveQName(String qName) throws ValidationException {

		// Only a ':' after the first character splits the name, so ":a" has no prefix while "x:a"
		// gives prefix x and local name a.
		int offset = qName.indexOf(':');
		String namespaceUri = "";
		String prefix;
		String lName;

		if (offset > 0) {
			prefix = qName.substring(0, offset);
			if (prefix.equals(StringTable.get(1049, 3, 34))) {
				StringTable.get(1052, 36, 69);
			}
			lName = qName.substring(offset + 1);
		} else {
			lName = qName;
			prefix = "";
		}

		// A name without a prefix keeps an empty namespace URI here, unlike resolveAttributeName,
		// which also looks up the empty prefix.
		if (prefix.length() != 0) {
			NamedValue entry = namespaceScope.findByName(prefix);
			if (entry == null) {
				String errMsg = StringTable.get(1001, 48, 91);
				// With feature bit 1 set the error goes through report and the QName is returned
				// with an empty namespace URI.
				if (!isFlagOneSet()) {
					throw new ValidationException(203, errMsg);
				}
				report(203, errMsg);
			} else {
				namespaceUri = entry.value;
			}
		}
		return new QName(prefix, lName, namespaceUri, qName);
	}

	/**
	 * Appends data to the internal buffer and scans it.
	 *
	 * <p>The method can be called repeatedly to feed chunks of data. When
	 * input accumulation is off, already processed text is removed from the
	 * buffer and all offsets are shifted accordingly.</p>
	 *
	 * @param data string data to process
	 * @throws ValidationException if markup is malformed
	 */
	public void appendText(String data) throws ValidationException {
		// Clears the resolvePath cache since new input can add nodes.
		lastPath = "";

		if (accumulate == true) {
			buffer.append(data);
		} else {
			int offset;
			// In text whose unreported part starts before pendingStart, only the part before
			// tokenStart is deleted and pendingStart is lowered to it, so the shift below uses
			// tokenStart.
			if (state == 0 && tokenStart < pendingStart) {
				/* Drop everything before the pending text */
				buffer.delete(0, tokenStart);
				baseOffset += pendingStart = tokenStart;
			} else if (pendingStart > 0) {
				// The cut is capped at the buffer length.
				offset = (pendingStart < buffer.length()) ? pendingStart
						: buffer.length();
				buffer.delete(0, offset);
				baseOffset += offset;
			}

			// Every offset moves left by the cut and clamps at 0. Example: with pendingStart 10,
			// position 14 and tokenStart 12 become 4 and 2, while an index of 7 becomes 0.
			if (pendingStart > 0) {
				offset = pendingStart;
				/*
				 * Shift the other pointers to account for buffer truncation
				 */
				textStart = textStart < offset ? 0 : textStart - offset;
				tokenEnd = tokenEnd < offset ? 0 : tokenEnd - offset;
				tokenStart = tokenStart < offset ? 0 : tokenStart - offset;
				textEnd = textEnd < offset ? 0 : textEnd - offset;
				markupEnd = markupEnd < offset ? 0 : markupEnd - offset;
				position = position < offset ? 0 : position - offset;
				tagStart = tagStart < offset ? 0 : tagStart - offset;
				entityStart = entityStart < offset ? 0 : entityStart - offset;
				refEnd = refEnd < offset ? 0 : refEnd - offset;
				// node.flags is the content start used by closeElement's whitespace check; it is
				// shifted only while the node is still open, that is while its position is 0.
				if (ignoreWhitespace && buildTree) {
					PathNode2 node = currentNode;
					if (node != null && node.position == 0) {
						if (node.flags >= pendingStart)
							node.flags -= pendingStart;
					}
				}

				pendingStart = 0;
			}
			buffer.append(data);
		}
		int length = data.length();
		// Scanning runs to the new end of buffer; position was at the old end, since each scan
		// reads up to its limit.
		scan(position + length);
	}

	/**
	 * Passes element text to the handler. Override to process the text
	 * differently.
	 *
	 * @param text
	 *            the text found
	 */
	public void emitText(String text) {

		if (handler != null)
			handler.characters(text);
	}

	/**
	 * Resolves a slash separated path, from the root node when it starts with
	 * a slash and from the current node otherwise.
	 */
	public PathNode2 resolvePath(String path) {
		PathNode2 current = null;
		// Only absolute paths are answered from the cache, and only when equal to the last path,
		// because a relative path depends on currentNode.
		if (path.equals(lastPath) && lastPath.startsWith("/"))
			return lastPathNode;
		else
			lastPath = path;
		boolean fromRoot = false;
		// "/a/b" drops the slash and resolves a then b from rootNode; "a/b" starts from
		// currentNode, or from rootNode when there is none.
		if (path.startsWith("/")) {
			path = path.substring(1);
			fromRoot = true;
		}
		current = fromRoot || currentNode == null ? rootNode : currentNode;
		StringTokenizer st = new StringTokenizer(path, "/");
		// A path with no segments, such as "/", returns the start node itself.
		if (st.hasMoreTokens() && current != null)
			current = current.resolve(st, fromRoot);
		lastPathNode = current;
		return current;
	}

	/*
	 * Resolves a possibly prefixed name against the namespace scope
	 */
	public final QName resolveAttributeName(String attribute)
			throws ValidationException {
		// Unlike resolveQName, the empty prefix is looked up too, so an unprefixed name also needs
		// a scope entry; a missing one gives error 202, thrown unless feature bit 2 is set.
		int offset = attribute.indexOf(':');
		String prefix;
		String lName;

		if (offset > 0) {
			lName = attribute.substring(offset + 1);
			prefix = attribute.substring(0, offset);

		} else {
			lName = attribute;
			prefix = "";
		}

		NamedValue entry = namespaceScope.findByName(prefix);
		String namespaceUri = "";

		if (entry == null) {
			String errMsg = StringTable.get(955, 46, 13);
			if (!isDecodeEntities()) {
				throw new ValidationException(202,
						errMsg);
			} else {
				report(202, errMsg);
			}
		} else {
			namespaceUri = entry.value;
		}
		return new QName(prefix, lName, namespaceUri, attribute);
	}

	/**
	 * Strips an optional namespace prefix from a tag name.
	 *
	 * @param name the tag name, possibly prefixed
	 * @return the tag name without the namespace prefix
	 */
	public final String stripPrefix(String name) {
		int idx = name.indexOf(':');
		if (idx > 0)
			name = name.substring(idx + 1);
		return name;
	}

	/**
	 * Reads or sets a tokenizer option; unknown options go to the
	 * superclass.
	 */
	@Override
	public String applyArgument(ErrorCode2 arg) throws ValidationException {
		// Each option answers a query (arg.isFlag) with its current value as a string and
		// otherwise sets it; a set returns resultKey, which stays empty. A name matching none of
		// the options goes to the superclass.
		String resultKey = "";
		if (arg.argumentmatch(StringTable.get(89, 26, 100))) {
			if (arg.isFlag) {
				return TextUtil.builderOf("").append((featureFlags & 1) != 0).toString();
			}
			// Sets or clears bit 1 of featureFlags, keeping bit 2.
			featureFlags = arg.toBoolean() ? featureFlags | 1 : featureFlags & ~1;
		} else if (arg.argumentmatch(StringTable.get(115, 24, 112))) {
			if (arg.isFlag) {
				return TextUtil.builderOf("").append((featureFlags & 2) != 0).toString();
			}
			featureFlags = arg.toBoolean() ? featureFlags | 2 : featureFlags & ~2;
		} else if (arg.argumentmatch(StringTable.get(139, 12, 16))) {
			if (arg.isFlag) {
				return TextUtil.builderOf("").append(accumulate).toString();
			}
			this.accumulate = arg.toBoolean();
		} else if (arg.argumentmatch(StringTable.get(151, 22, 127))) {
			if (arg.isFlag) {
				return TextUtil.builderOf("").append(this.decodeEntityCallback).toString();
			}
			this.decodeEntityCallback = arg.toBoolean();
		} else if (arg.argumentmatch(StringTable.get(173, 12, 35))) {
			if (arg.isFlag) {
				return TextUtil.builderOf("").append(this.commentTolerant).toString();
			}
			this.commentTolerant = arg.toBoolean();
		} else if (arg.argumentmatch(StringTable.get(185, 17, 47))) {
			if (arg.isFlag) {
				return TextUtil.builderOf("").append(this.eagerNodes).toString();
			}
			this.eagerNodes = arg.toBoolean();
		} else if (arg.argumentmatch(StringTable.get(202, 15, 43))) {
			if (arg.isFlag) {
				return "";
			}

			/* Declares a namespace given as "prefix:uri" */
			String cdata = arg.text;
			// The split is at the first ':', so the URI may contain colons; text without ':' is
			// ignored.
			int offset = cdata.indexOf(":");
			if (offset > -1) {
				String lName = cdata.substring(0, offset);
				String namespaceUri = cdata.substring(offset + 1);
				NamedValue entry = new NamedValue(namespaceUri, lName);
				if (this.recordNamespaces) {
					namespaceDecls.add(entry);
				}
				// While elements are open, the URI fills in open QNames that have this prefix and
				// no namespace yet, and the scope is left unchanged; only with no open element
				// does the entry go into namespaceScope.
				int size = tagStack.size();
				if (size > 0) {
					for (int n = 0; n < size; n++) {
						QName qname = tagStack.get(n);
						if (qname.prefix.equals(lName) && qname.namespace.equals("")) {
							qname.namespace = namespaceUri;
						}
					}
				} else {
					namespaceScope.add(entry);
				}
			}
		} else if (arg.argumentmatch(StringTable.get(217, 18, 36))) {
			if (arg.isFlag) {
				return TextUtil.builderOf("").append(ignoreWhitespace).toString();
			}
			ignoreWhitespace = arg.toBoolean();
		} else if (arg.argumentmatch(StringTable.get(235, 16, 117))) {
			if (arg.isFlag) {
				return TextUtil.builderOf("").append(reportErrors).toString();
			}
			reportErrors = arg.toBoolean();
		} else {
			if (arg.argumentmatch(StringTable.get(251, 8, 121)) && !arg.isFlag) {
				String path = arg.text;
				// Answers "true" only when a tree exists and the path resolves; the lookup also
				// updates the resolvePath cache.
				return TextUtil.builderOf("").append(path != null && !path.equals("") && !path.equals(".")
						&& rootNode != null && resolvePath(path) != null).toString();
			}
			if (arg.argumentmatch(StringTable.get(259, 21, 58))) {
				if (arg.isFlag) {
					return TextUtil.builderOf("").append(autoFinish).toString();
				}
				autoFinish = arg.toBoolean();
			} else if (arg.argumentmatch(StringTable.get(280, 17, 77))) {
				if (arg.isFlag) {
					return TextUtil.builderOf("").append(numericNames).toString();
				}
				boolean numericName = arg.toBoolean();

				if (numericName) {
					/* Copy the shared table before changing it */
					if (activeCharFlags == charFlags) {
						activeCharFlags = new byte[charFlags.length];
						System.arraycopy(charFlags, 0, activeCharFlags, 0,
								charFlags.length);
					}
					/* Digits may start names */
					for (int i = 48; i < 58; i++) {
						activeCharFlags[i] |= 2;
					}
				}

				numericNames = numericName;
			} else {
				if (arg.argumentmatch(StringTable.get(297, 9, 110)) && arg.isFlag) {
					PathNode2 node = this.currentNode;
					// The content span of the current node runs from flags to position; these
					// offsets point into the full input, so it is read only while accumulate keeps
					// it.
					if (node != null && this.accumulate) {
						resultKey = Base64Utils.substringBuilder(buffer, node.flags,
								node.position);
					}
					return resultKey;
				}
				if (arg.argumentmatch(StringTable.get(306, 7, 115)) && arg.isFlag) {
					// Text consumed since the last event, from pendingStart to markupEnd.
					return buffer.substring(pendingStart, markupEnd);
				}
				if (arg.argumentmatch(StringTable.get(313, 23, 42))) {
					if (arg.isFlag) {
						return TextUtil.builderOf("").append(markupVersion).toString();
					}
					markupVersion = arg.toInt();
				} else {
					if (arg.argumentmatch(StringTable.get(336, 20, 19)) && arg.isFlag) {
						// With accumulate off, tagStart is relative to the trimmed buffer, so
						// baseOffset is added to give the offset of the current '<' in the whole
						// input.
						if (!this.accumulate) {
							return TextUtil.builderOf("").append(baseOffset + tagStart).toString();
						}
						return TextUtil.builderOf("").append(tagStart).toString();
					}
					if (arg.argumentmatch(StringTable.get(356, 20, 9))) {
						if (arg.isFlag) {
							return TextUtil.builderOf("").append(strictMode).toString();
						}
						strictMode = arg.toBoolean();
					} else if (arg.argumentmatch(StringTable.get(376, 23, 64))) {
						if (arg.isFlag) {
							// Returns one of two fixed strings rather than the boolean text the
							// other options use.
							return lenient ? StringTable.get(399, 4, 4) : StringTable.get(403, 5, 101);
						}
						lenient = arg.toBoolean();
					} else {
						if (!arg.argumentmatch(StringTable.get(408, 17, 52))) {
							return super.applyArgument(arg);
						}
						if (arg.isFlag) {
							return TextUtil.builderOf("").append(skipEntities).toString();
						}
						skipEntities = arg.toBoolean();
					}
				}
			}
		}
		return resultKey;
	}

	/**
	 * Moves currentNode to the node at path and makes that node's attribute and declaration
	 * vectors the live ones, so later attributes go to it. Null, empty and "." do nothing; no tree
	 * gives error 210 and an unknown path 207; eagerNodes also calls getPath on the selected node.
	 */
	public void selectNode(String path) throws ValidationException {
		if (path == null || path.equals("") || path.equals("."))
			return;
		boolean ok;
		if (path.equals("") || path.equals(".")) {
			ok = false;
		} else {
			if (rootNode == null) {
				throw new ValidationException(210,
						StringTable.get(855, 56, 9));
			}
			PathNode2 selected = resolvePath(path);
			if (selected != null) {
				currentNode = selected;
				this.attributes = selected.attributes;
				this.namespaceDecls = selected.aliases;
				if (this.eagerNodes)
					selected.getPath();
			}
			ok = selected != null;
		}
		if (!ok) {
			throw new ValidationException(207,
					StringTable.get(841, 14, 72));
		}
	}

	/**
	 * Runs the state machine over the buffer up to {@code limit}.
	 */
	public final void scan(int limit) throws ValidationException {
		// The labels route each character: break textState runs the text loop, break nameState
		// runs the tag name loop, and a plain break from states 13 and 29 runs the end tag check
		// after the switch. An inner loop needing a character at limit leaves scanLoop with state
		// and offsets intact, so the next appendText resumes there.
		scanLoop: while (true) {
			int index = position;
			if (index == limit) {
				break;
			}
			char ch = buffer.charAt(index);
			// position is advanced first, so inside each state position - 1 is the index of ch and
			// position - 2 the one before it.
			position = index + 1;

			textState: {
				nameState: {
					switch (state) {
					case 0:
						break textState;
					case 1:
						break nameState;
					case 2: {
						/* Character after '<' */
						int start = tagStart = position - 2;
						// In "a < b" the space cannot start a name, so '<' stays text: tokenStart
						// goes back to the '<' and position back one so the space is read again in
						// state 0. Strict tracking throws 204 instead.
						if ((activeCharFlags[ch] & 2) == 0 && ch != '/'
								&& ch != '?' && ch != '!') {
							tokenStart = start;
							state = 0;
							position--;
							if (!canAcceptMarkup() && strictMode
									&& buffer.charAt(position - 1) == '<') {
								throw new ValidationException(204,
										StringTable.get(1141, 32, 126));
							}
							continue;
						}
						// A name start, '/', '?' or '!' goes to the name loop with ch unread.
						state = 1;
						break nameState;
					}
					case 3: {
						/* Inside a start tag, before an attribute name */
						while ((activeCharFlags[ch] & 1) != 0 || ch == '/') {
							int at = position;
							tokenStart = at;
							if (at == limit) {
								break scanLoop;
							}
							position = at + 1;
							ch = buffer.charAt(at);
						}
						// A '/' before '>' marks a self-closing tag, as in "<a x='1'/>".
						if (ch == '>') {
							int end = position;
							markupEnd = end;
							tokenStart = end;
							if (buffer.charAt(end - 2) == '/') {
								emptyElement();
							} else {
								startElement(false);
							}
							state = 8;
							continue;
						}
						if (!canAcceptMarkup() && (activeCharFlags[ch] & 2) == 0) {
							throw new ValidationException(204, StringTable.get(1173, 18, 75) + ch
									+ StringTable.get(1191, 27, 125));
						}
						// ch is the first character of the attribute name.
						textStart = position - 1;
						state = 4;
						continue;
					}
					case 4:
						/* Attribute name */
						while (state == 4) {
							boolean isWS = (activeCharFlags[ch] & 1) != 0;
							boolean isClose = ch == '>';
							boolean isEquals = ch == '=';
							// The name runs until whitespace, '>', '=' or '/'; strict mode rejects
							// characters without name bit 4.
							if (!isWS && !isClose && !isEquals && ch != '/') {
								if (!canAcceptMarkup() && (activeCharFlags[ch] & 4) == 0) {
									throw new ValidationException(204, StringTable.get(1218, 18, 55) + ch
											+ StringTable.get(1236, 27, 70));
								}
								int at = position;
								if (at == limit) {
									break scanLoop;
								}
								position = at + 1;
								ch = buffer.charAt(at);
							} else {
								int end = tokenEnd = position - 1;
								attributeText = textDecoder.intern(buffer, textStart, end);
								int after = position;
								textStart = after;
								if (isWS) {
									state = 5;
									textStart = after;
									continue;
								}
								if (isEquals) {
									state = 6;
									continue;
								}
								// At '/' or '>' the attribute has no value: tokenEnd is one below
								// textStart, so takeValue gives "". For "<a b>" attribute b gets
								// an empty value before the start event.
								tokenEnd = after - 1;
								finishAttribute();
								if (isClose) {
									int closeEnd = tokenStart = position;
									if (buffer.charAt(closeEnd - 2) == '/') {
										emptyElement();
									} else {
										startElement(false);
									}
									state = 8;
									continue;
								}
								state = 5;
							}
						}
						continue;
					case 5: {
						/* After an attribute name */
						while ((activeCharFlags[ch] & 1) != 0) {
							int at = position;
							if (at == limit) {
								break scanLoop;
							}
							position = at + 1;
							ch = buffer.charAt(at);
						}
						int after = position;
						int start = after - 1;
						textStart = start;
						// In "<a b c>" the character after b and a space is c, not '=', so b is
						// finished with an empty value and c starts a new name in state 4.
						if (ch != '=') {
							if (ch != '>') {
								tokenEnd = start;
								finishAttribute();
								textStart = position - 1;
								state = 4;
								continue;
							}
							markupEnd = after;
							tokenEnd = start;
							finishAttribute();
							if (buffer.charAt(position - 2) == '/') {
								emptyElement();
							} else {
								startElement(false);
							}
							state = 8;
							continue;
						}
						state = 6;
						continue;
					}
					case 6: {
						/* After '=', before the attribute value */
						while ((activeCharFlags[ch] & 1) != 0) {
							int at = position;
							if (at == limit) {
								break scanLoop;
							}
							position = at + 1;
							ch = buffer.charAt(at);
						}
						// The first value character picks the mode: '"' double-quoted, '\''
						// single-quoted, '&' an unquoted value opening with an entity, '>' an
						// empty value, anything else unquoted.
						if (ch != '"') {
							if (ch != '>') {
								if (ch != '&') {
									if (ch != '\'') {
										textStart = position - 1;
										state = 7;
										continue;
									}
									state = 11;
									textStart = position;
									continue;
								}
								state = 15;
								entityStart = position;
								decodingText = true;
								decodedText.setLength(0);
								continue;
							}
							// "<a b=>" throws 204 when tracking; otherwise b gets an empty value
							// and the tag ends.
							if (trackElements) {
								throw new ValidationException(204,
										StringTable.get(1263, 19, 57));
							}
							tokenEnd = (markupEnd = position) - 1;
							finishAttribute();
							if (buffer.charAt(position - 2) == '/') {
								emptyElement();
							} else {
								startElement(false);
							}
							state = 8;
							continue;
						}
						state = 12;
						textStart = position;
						continue;
					}
					case 7:
						/* Unquoted attribute value */
						while (state == 7) {
							// An unquoted value runs until whitespace or '>'.
							boolean isClosed = ch == '>';
							// '&' keeps the raw part up to it in tokenEnd and moves to state 15;
							// decodedText is cleared only at the value's first entity.
							if (ch == '&') {
								if (!decodingText) {
									decodingText = true;
									decodedText.setLength(0);
								}
								tokenEnd = position - 1;
								state = 15;
								entityStart = position;
								continue;
							}
							if ((activeCharFlags[ch] & 1) == 0 && !isClosed) {
								int at = position;
								if (at == limit) {
									break scanLoop;
								}
								position = at + 1;
								ch = buffer.charAt(at);
							} else {
								int after = position;
								tokenEnd = after - 1;
								// For "<a b=c/>" tokenEnd moves back onto the '/', so the value is
								// c and the element is self-closing.
								boolean isEmptyTag = buffer.charAt(after - 2) == '/';
								if (isClosed && isEmptyTag) {
									/* Don't include '/' in the value */
									tokenEnd = position - 2;
								}
								markupEnd = position;
								finishAttribute();
								if (isClosed) {
									tokenStart = position;
									if (isEmptyTag) {
										emptyElement();
									} else {
										startElement(false);
									}
									state = 8;
									continue;
								}
								// Whitespace ends the value and state 3 looks for the next
								// attribute.
								state = 3;
							}
						}
						continue;
					case 8: {
						/* After a tag: skip whitespace */
						while ((activeCharFlags[ch] & 1) != 0) {
							int at = position;
							if (at == limit) {
								break scanLoop;
							}
							position = at + 1;
							ch = buffer.charAt(at);
						}
						// With whitespace kept, or before another tag, the skipped run from the
						// tag end goes to handler.text through flushPending(1), not to emitText or
						// the node; ch is then handled in the text loop.
						if (ch == '<' || !ignoreWhitespace) {
							int start = position - 1;
							markupEnd = start;
							textEnd = start;
							textStart = start;
							flushPending(1);
						}
						state = 0;
						break textState;
					}
					case 11:
						/* Single-quoted attribute value */
						while (state == 11) {
							// A quoted value runs until its closing quote; with skipEntities '&'
							// is plain text.
							if (ch != '&') {
								if (ch == '\'') {
									tokenEnd = position - 1;
									finishAttribute();
									state = 3;
									continue;
								}
							} else if (!skipEntities) {
								if (!decodingText) {
									decodingText = true;
									decodedText.setLength(0);
								}
								// tokenEnd marks the raw piece before '&' so state 16 can copy
								// textStart up to it into decodedText.
								int after = position;
								tokenEnd = after - 1;
								entityStart = after;
								state = 16;
								continue;
							}
							int at = position;
							if (at == limit) {
								break scanLoop;
							}
							position = at + 1;
							ch = buffer.charAt(at);
						}
						continue;
					case 12:
						/* Double-quoted attribute value */
						while (state == 12) {
							if (ch != '"') {
								if (ch != '&' || skipEntities) {
									int at = position;
									if (at == limit) {
										break scanLoop;
									}
									position = at + 1;
									ch = buffer.charAt(at);
								} else {
									if (!decodingText) {
										decodingText = true;
										decodedText.setLength(0);
									}
									int after = position;
									tokenEnd = after - 1;
									entityStart = after;
									state = 17;
								}
							} else {
								// The value ends before the quote and state 3 looks for the next
								// attribute.
								tokenEnd = position - 1;
								finishAttribute();
								state = 3;
							}
						}
						continue;
					case 13: {
						/* End tag name */
						if (buffer.charAt(position - 2) == '/'
								&& (activeCharFlags[ch] & 2) == 0) {
							tokenStart--;
							state = 0;
							position--;
							continue;
						}
						// Name characters are consumed; state 29 then waits for the first
						// non-whitespace, with tokenEnd at the name end.
						while ((activeCharFlags[ch] & 4) != 0) {
							int at = position;
							if (at == limit) {
								break scanLoop;
							}
							position = at + 1;
							ch = buffer.charAt(at);
						}
						state = 29;
						tokenEnd = position - 1;
						break;
					}
					case 14:
						/* Entity reference in text */
						while (state == 14) {
							// The entity name runs over name characters and '#'; the first other
							// character ends it.
							if ((activeCharFlags[ch] & 4) == 0 && ch != '#') {
								// refEnd is the terminator's index; text before the '&' is flushed
								// first so events keep input order.
								refEnd = (markupEnd = position) - 1;
								flushPending(0);
								String entity = decodeEntity(ch);
								textEnd = position;
								if (entity.length() > 0) {
									if (handler != null)
										handler.characters(entity);

									if (buildTree && this.currentNode != null) {
										PathNode2 node = this.currentNode;
										node.content = TextUtil.appendStrings(new StringBuilder(),
												node.content, entity);
									}
									pendingStart = markupEnd;
									// The entity's source is kept out of the next pending text.
									tokenStart = textEnd;
								}
								state = 0;
								// An entity not terminated by ';' gives back the terminating
								// character so the text state processes it, e.g. "&amp x" rescans
								// the space.
								if (ch != ';') {
									tokenStart--;
									position--;
									break;
								}
								continue;
							}
							int at = position;
							if (at == limit) {
								break scanLoop;
							}
							position = at + 1;
							ch = buffer.charAt(at);
						}
						continue;
					case 15:
						/* Entity reference in an unquoted value */
						while (state == 15) {
							if ((activeCharFlags[ch] & 4) == 0 && ch != '#') {
								refEnd = (markupEnd = position) - 1;
								String entity = decodeEntity(ch);
								// In an unquoted value the raw text before the '&' is copied only
								// when non-empty, followed by the decoded entity.
								int bufferEnd = tokenEnd;
								int identStart = textStart;
								if (bufferEnd > identStart) {
									decodedText.append(textBetween(identStart, bufferEnd));
								}
								decodedText.append(entity);
								state = 7;
								// Without ';' the terminator is read again in state 7, where
								// whitespace or '>' ends the value.
								if (ch != ';') {
									position--;
									break;
								}
								textStart = position;
								continue;
							}
							int at = position;
							if (at == limit) {
								break scanLoop;
							}
							position = at + 1;
							ch = buffer.charAt(at);
						}
						continue;
					case 16:
						/* Entity reference in a single-quoted value */
						while (state == 16) {
							if ((activeCharFlags[ch] & 4) == 0 && ch != '#') {
								refEnd = (markupEnd = position) - 1;
								String entity = decodeEntity(ch);
								decodedText.append(textBetween(textStart, tokenEnd));
								decodedText.append(entity);
								// textStart and tokenEnd move to the terminator, so a non-';'
								// terminator read again in state 11 belongs to the raw tail, and
								// after ';' textStart skips past it.
								textStart = tokenEnd = refEnd;
								state = 11;
								if (ch != ';') {
									position--;
									break;
								}
								textStart = position;
								continue;
							}
							int at = position;
							if (at == limit) {
								break scanLoop;
							}
							position = at + 1;
							ch = buffer.charAt(at);
						}
						continue;
					case 17:
						/* Entity reference in a double-quoted value */
						while (state == 17) {
							if ((activeCharFlags[ch] & 4) == 0 && ch != '#') {
								refEnd = (markupEnd = position) - 1;
								String entity = decodeEntity(ch);
								decodedText.append(textBetween(textStart, tokenEnd));
								decodedText.append(entity);
								// Same bookkeeping as the single-quoted case, returning to state
								// 12.
								textStart = tokenEnd = refEnd;
								state = 12;
								if (ch != ';') {
									position--;
									break;
								}
								textStart = position;
								continue;
							}
							int at = position;
							if (at == limit) {
								break scanLoop;
							}
							position = at + 1;
							ch = buffer.charAt(at);
						}
						continue;
					case 18:
						/* Awaiting '>' of an end tag */
						if (trackElements) {
							throw new ValidationException(204,
									StringTable.get(1282, 19, 20));
						}
						if (ch == '>') {
							state = 0;
						}
						continue;
					case 19:
						/* After "<!-" */
						if (ch == '-') {
							textStart = position;
							state = 20;
							continue;
						}
						state = 23;
						continue;
					case 20:
						/* Comment body */
						while (state == 20) {
							if (ch == '-') {
								state = 30;
								break;
							}
							int at = position;
							if (at == limit) {
								break scanLoop;
							}
							position = at + 1;
							ch = buffer.charAt(at);
						}
						continue;
					case 21:
						/* Processing instruction */
						while (state == 21) {
							// A processing instruction ends at "?>"; tokenEnd excludes both, and
							// textStart was set after "<?" by the name loop.
							if (ch == '>' && buffer.charAt(position - 2) == '?') {
								tokenEnd = (markupEnd = position) - 2;
								flushPending(0);
								int start = textStart;
								int end = tokenEnd;
								String piText;
								if (start < end) {
									piText = textBetween(start, end);
								} else {
									piText = "";
								}
								// Only text after the first space is matched; each match adds an
								// Attribute2 with empty namespace and prefix, and the list is
								// cleared after the handler call unless preserveAttributes is set.
								int iEOT = piText.indexOf(" ");
								if (iEOT > -1) {
									String attrString = piText.substring(iEOT + 1);
									PatternScanner match = attrMatcher.matcher(attrString);
									if (match.found) {
										do {
											String attrName = match.group(1);
											String attrValue = match.group(3);
											attrName.equalsIgnoreCase(StringTable.get(942, 8, 9));
											if (!preserveAttributes) {
												attributes.add(new Attribute2(attrName, "", "",
														attrValue));
											}
										} while (match.advance());
									}
								}
								if (handler != null)
									handler.processingInstruction(piText);
								if (!preserveAttributes) {
									attributes.clear();
								}
								pendingStart = markupEnd;
								textStart = position;
								state = 8;
								break;
							}
							int at = position;
							if (at == limit) {
								break scanLoop;
							}
							position = at + 1;
							ch = buffer.charAt(at);
						}
						continue;
					case 22:
						/* After "<!" */
						if (ch != '-') {
							if (ch != '>') {
								if (ch != '[') {
									state = 23;
									continue;
								}
								textStart = position;
								state = 25;
								continue;
							}
							tokenStart = position;
							state = 8;
							continue;
						}
						state = 19;
						continue;
					case 23:
						/* Declaration */
						while (state == 23) {
							// Quoted strings and a bracketed part are skipped whole, so a '>'
							// inside them does not end the declaration; for "<!DOCTYPE x>" the
							// handler gets "DOCTYPE x".
							if (ch == '"') {
								state = 27;
							} else if (ch == '\'') {
								state = 26;
							} else if (ch == '>') {
								tokenEnd = (markupEnd = position) - 1;
								flushPending(0);
								String token = getToken();
								if (handler != null)
									handler.doctype(token);
								pendingStart = markupEnd;
								state = 8;
							} else if (ch == '[') {
								state = 28;
							} else {
								int at = position;
								if (at == limit) {
									break scanLoop;
								}
								position = at + 1;
								ch = buffer.charAt(at);
							}
						}
						continue;
					case 24:
						/* CDATA content */
						while (state == 24) {
							// The section ends at "]]>", and textEnd stops before the two
							// brackets.
							if (ch == '>' && buffer.charAt(position - 2) == ']'
									&& buffer.charAt(position - 3) == ']') {
								textEnd = (markupEnd = position) - 3;
								flushText();
								state = 0;
								break;
							}
							int at = position;
							if (at == limit) {
								break scanLoop;
							}
							position = at + 1;
							ch = buffer.charAt(at);
						}
						continue;
					case 25:
						/* After "<![" */
						while (state == 25) {
							// The second '[' starts the content, with tokenEnd at the keyword end
							// and tokenStart at the content start; "]>" closes a section that has
							// no second '['.
							if (ch == '[') {
								state = 24;
								tokenEnd = (tokenStart = position) - 1;
								break;
							}
							if (ch == '>' && buffer.charAt(position - 2) == ']') {
								tokenEnd = (markupEnd = position) - 2;
								flushText();
								state = 0;
								break;
							}
							int at = position;
							if (at == limit) {
								break scanLoop;
							}
							position = at + 1;
							ch = buffer.charAt(at);
						}
						continue;
					case 26:
						/* Single-quoted string in a declaration */
						while (state == 26) {
							if (ch == '\'') {
								state = 23;
								continue;
							}
							int at = position;
							if (at == limit) {
								break scanLoop;
							}
							position = at + 1;
							ch = buffer.charAt(at);
						}
						continue;
					case 27:
						/* Double-quoted string in a declaration */
						while (state == 27) {
							if (ch == '"') {
								state = 23;
								continue;
							}
							int at = position;
							if (at == limit) {
								break scanLoop;
							}
							position = at + 1;
							ch = buffer.charAt(at);
						}
						continue;
					case 28:
						/* Bracketed section in a declaration */
						while (state == 28) {
							if (ch == ']') {
								state = 23;
								continue;
							}
							int at = position;
							if (at == limit) {
								break scanLoop;
							}
							position = at + 1;
							ch = buffer.charAt(at);
						}
						continue;
					case 29:
						break;
					case 30:
						/* One '-' seen in a comment */
						if (ch == '-') {
							state = 31;
							continue;
						}
						state = 20;
						continue;
					case 31:
						/* "--" seen in a comment */
						if (commentTolerant) {
							if (ch == '-') {
								state = 19;
								continue;
							}
							if (Character.isWhitespace(ch)) {
								if (buffer.charAt(position - 3) == '-'
										&& buffer.charAt(position - 2) == '-') {
									tokenEnd = (markupEnd = position) - 3;
									comment();
								}
								continue;
							}
						}
						if (ch != '>') {
							throw new ValidationException(204,
									StringTable.get(1088, 53, 107));
						}
						// For "<!--x-->" tokenEnd lands on the first '-' of "-->", so the body is
						// x.
						tokenEnd = (markupEnd = position) - 3;
						comment();
						tokenStart = position;
						state = 8;
						continue;
					default:
						continue;
					}
					/* End tag name scanned: close at the first non-whitespace */
					if ((activeCharFlags[ch] & 1) == 0) {
						markupEnd = position;
						closeElement(false);
						state = ch != '>' ? 18 : 8;
					}
					continue;
				}
				/* Markup name after '<' */
				while (state == 1) {
					// Characters with name bit 4 extend the name.
					if ((activeCharFlags[ch] & 4) != 0) {
						int at = position;
						if (at == limit) {
							break scanLoop;
						}
						position = at + 1;
						ch = buffer.charAt(at);
					} else {
						int after = position;
						markupEnd = after;
						// The first non-name character decides the markup kind: '?' a processing
						// instruction, "</" an end tag, '!' a declaration, anything else ends a
						// start tag name.
						if (ch != '!') {
							if (ch != '/') {
								if (ch == '?') {
									textStart = after;
									flushPending(0);
									state = 21;
									continue;
								}
							} else if (buffer.charAt(after - 2) == '<') {
								state = 13;
								textStart = position;
								continue;
							}
							// In raw text mode start tags are not recognised: the '<' and name go
							// back into the text, while end tags in state 13 still are.
							if (rawText) {
								tokenStart--;
								state = 0;
								position--;
								continue;
							}
							int end = tokenEnd = position - 1;
							currentTagName = textDecoder.intern(buffer, textStart, end);
							textStart = position;
							attributeText = "";
							// Each tracked start tag clears the current scope list, raises
							// pendingNulls and pushes its name for the end-tag check.
							if (trackElements) {
								ElementIndex scope = namespaceScope;
								scope.currentList = null;
								scope.pendingNulls++;
								openTags.addElement(currentTagName);
							}
							if (ch == '>') {
								int closeEnd = tokenStart = position;
								if (buffer.charAt(closeEnd - 2) == '/') {
									emptyElement();
								} else {
									startElement(false);
								}
								state = 8;
								continue;
							}
							state = 3;
							continue;
						}
						// Text before the declaration or comment is flushed before state 22 reads
						// what follows "<!".
						textStart = after;
						flushPending(0);
						state = 22;
					}
				}
				continue;
			}
			/* Text */
			while (true) {
				// The text loop runs only in state 0; after a transition, continuing scanLoop
				// reads the next character in the new state.
				if (state != 0) {
					continue scanLoop;
				}
				if (ch != '\n') {
					if (ch != '&') {
						// At '<' the text before it is flushed with trailing whitespace split off,
						// and state 2 reads the next character.
						if (ch == '<') {
							int after = position;
							textEnd = markupEnd = after - 1;
							textStart = after;
							flushPending(2);
							state = 2;
							if (!preserveAttributes) {
								attributes = new Vector<>();
							}
							continue;
						}
					} else if (!skipEntities) {
						// '&' starts an entity in state 14 unless skipEntities is set; textEnd
						// stops before it.
						int after = position;
						textEnd = after - 1;
						entityStart = after;
						state = 14;
						continue;
					}
				} else if (splitOnNewline) {
					textEnd = markupEnd = position;
					flushPending(3);
				}
				int at = position;
				if (at == limit) {
					break;
				}
				position = at + 1;
				ch = buffer.charAt(at);
			}
			break;
		}

		if (this.autoFinish)
			throwPending();

	}

	public String textBetween(int offset, int offset2) {
		return Base64Utils.substringBuilder(buffer, offset, offset2);
	}


	/**
	 * Decodes the entity named from entityStart to refEnd, with ch its terminator. The five named
	 * entities and numeric references are decoded only when building a tree or when markupVersion
	 * is 1; otherwise, or when unrecognised, '&' plus the name, plus ';' when it ended the
	 * reference, is returned.
	 */
	public final String decodeEntity(char ch) throws ValidationException {
		StringBuffer sb = new StringBuffer(16);
		String c2s; /* entity name */
		if (buildTree || this.markupVersion == 1) {
			StringBuilder tpBuffer = buffer;
			int identStart = entityStart;
			int identEnd = this.refEnd;
			// refEnd excludes the terminator, so "&lt;" gives a length of 2.
			int tLength = identEnd - identStart;
			if (tLength == 2 && tpBuffer.charAt(identStart) == 'l'
					&& tpBuffer.charAt(identStart + 1) == 't') {
				sb.append('<');
			} else if (tLength == 2 && tpBuffer.charAt(identStart) == 'g'
					&& tpBuffer.charAt(identStart + 1) == 't') {
				sb.append('>');
			} else if (tLength == 3 && tpBuffer.charAt(identStart) == 'a'
					&& tpBuffer.charAt(identStart + 1) == 'm'
					&& tpBuffer.charAt(identStart + 2) == 'p') {
				sb.append('&');
			} else if (tLength == 4 && tpBuffer.charAt(identStart) == 'a'
					&& tpBuffer.charAt(identStart + 1) == 'p'
					&& tpBuffer.charAt(identStart + 2) == 'o'
					&& tpBuffer.charAt(identStart + 3) == 's') {
				sb.append('\'');
			} else if (tLength == 4 && tpBuffer.charAt(identStart) == 'q'
					&& tpBuffer.charAt(identStart + 1) == 'u'
					&& tpBuffer.charAt(identStart + 2) == 'o'
					&& tpBuffer.charAt(identStart + 3) == 't') {
				sb.append('"');

			} else if (tLength > 0 && tpBuffer.charAt(identStart) == '#') {
				int numberStart = identStart + 1;
				try {
					// "&#x41;" parses the hex digits after "#x"; "&#65;" parses decimal; both give
					// 'A'. Values above 0xFFFF are truncated by the char cast.
					if (tpBuffer.charAt(numberStart) == 'x') {
						sb.append((char) (int) Base64Utils.parseHexInt(Base64Utils.substringBuilder(
								tpBuffer, identStart + 2, identEnd)));
					} else
						sb.append((char) Integer.parseInt(Base64Utils.substringBuilder(tpBuffer,
								numberStart, identEnd)));
				} catch (Exception e) {
					/* unparsable character reference: kept as written */
				}

			}
		}
		if (sb.length() == 0) {
			/*
			 * Pass unrecognized entities through unchanged.
			 */
			c2s = textBetween( entityStart, refEnd);
			// An empty name, as in "& ", throws 204 when strict; the message quotes the '&' at
			// entityStart - 1.
			if (!this.canAcceptMarkup() && Base64Utils.isEmpty(c2s)) {
				throw new ValidationException(204,
						StringTable.get(911, 20, 10) + buffer.charAt(entityStart - 1)
								+ StringTable.get(931, 11, 18));
			}

			sb.append('&');
			sb.append(c2s);
			if (ch == ';') {
				sb.append(ch);
			}
		}
		/*
		 * Give handler the option to replace the entity
		 */
		if (!this.decodeEntityCallback) {
			c2s = textBetween( entityStart, refEnd);
			if (handler != null) {
				String arrCurrTTString[] = { sb.toString() };
				handler.entityReference(c2s, arrCurrTTString);
				sb.setLength(0);
				sb.append(arrCurrTTString[0]); /* Replaced or original */
			}
		}
		
		return sb.toString();
	}

	/**
	 * Resolves and pushes a start tag name, or pops the matching end tag name
	 * from the tag stack.
	 */
	public final QName popOrFindTag(String name, boolean resolve)
			throws ValidationException {
		// Start tags push their resolved QName; end tags look at the top, popping it when rawName
		// matches and otherwise resolving the name afresh with the stack unchanged. An empty stack
		// makes peek throw, turned into error 201.
		QName qname = null;
		if (resolve) {
			qname = resolveAttributeName(name);
			tagStack.push(qname);
		} else {
			try {
				qname = tagStack.peek();
			} catch (Exception e) {
				throw new ValidationException(201,
						TextUtil.appendStrings(new StringBuilder(), errorPrefix, name));
			}
			if (qname.rawName.equals(name)) {
				tagStack.pop();
			} else {
				qname = resolveAttributeName(name);
			}
		}
		return qname;
	}

	/**
	 * Errors go to the handler and are dropped when there is none.
	 */
	@Override
	public void report(int errorCode, String message) {
		if (handler != null)
			handler.error(errorCode, message);

	}

	/*
	 * Character classes: bit 1 whitespace, bit 2 name start, bit 4 name
	 * character.
	 */
	public static final byte[] charFlags = new byte[65536];

	static {
		// One entry per char value, so charFlags[ch] never goes out of range.
		charFlags[' '] |= 1;
		charFlags['\t'] |= 1;
		charFlags['\n'] |= 1;
		charFlags['\r'] |= 1;
		charFlags['\f'] |= 1;

		// 6 sets both the name start bit 2 and the name character bit 4.
		charFlags[':'] |= 6;
		charFlags['_'] |= 6;

		for (int i = 'A'; i <= 'Z'; i++) {
			charFlags[i] |= 6;
		}

		for (int i = 'a'; i <= 'z'; i++) {
			charFlags[i] |= 6;
		}

		for (int i = 0xC0; i <= 0xD6; i++) {
			charFlags[i] |= 6;
		}

		for (int i = 0xD8; i <= 0xF6; i++) {
			charFlags[i] |= 6;
		}

		for (int i = 0xF8; i <= 0x2FF; i++) {
			charFlags[i] |= 6;
		}
		for (int i = 0x370; i <= 0x37D; i++) {
			charFlags[i] |= 6;
		}
		for (int i = 0x37F; i <= 0x1FFF; i++) {
			charFlags[i] |= 6;
		}
		for (int i = 0x200C; i <= 0x200D; i++) {
			charFlags[i] |= 6;
		}
		for (int i = 0x2070; i <= 0x218F; i++) {
			charFlags[i] |= 6;
		}
		for (int i = 0x2C00; i <= 0x2FEF; i++) {
			charFlags[i] |= 6;
		}
		for (int i = 0x3001; i <= 0xD7FF; i++) {
			charFlags[i] |= 6;
		}
		for (int i = 0xF900; i <= 0xFDCF; i++) {
			charFlags[i] |= 6;
		}
		for (int i = 0xFDF0; i <= 0xFFFD; i++) {
			charFlags[i] |= 6;
		}
		// Name characters valid in non-initial positions
		charFlags['-'] |= 4;
		charFlags['.'] |= 4;
		charFlags[0xB7] |= 4;

		// Digits get only bit 4, so they cannot start a name unless numericNames adds bit 2 to a
		// copied table.
		for (int i = '0'; i <= '9'; i++) {
			charFlags[i] |= 4;
		}

		for (int i = 0x300; i <= 0x36F; i++) {
			charFlags[i] |= 4;
		}
		for (int i = 0x203F; i <= 0x2040; i++) {
			charFlags[i] |= 4;
		}
	}
}
