/*
 * Turns a stream of HTML tokens into layout records for a small-screen page, resolving a subset of
 * CSS as it goes. parse pulls tokens from lexer, buffers text and sends each start tag to a
 * handler; every element then gets a recursive child parse that returns on that element's end
 * token. Mode flags such as inTitle, inStyle, inScript, inOption, inTextarea and inTable decide
 * where handleText sends text. Block and inline handlers work out colour, size, alignment and
 * borders, push them onto layoutBuilder before the children and restore them afterwards, using the
 * selector stacks for contextual rules. Images, linked stylesheets and ad comments are requested
 * through a fetcher created on first use. lexer, baseUrl and inputHandler are assigned outside the
 * constructor and must be set before parse runs; after release the parser is unusable. A separate
 * static routine writes a multipart form body.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Font;

public final class HtmlParser {

	// ===== 字段声明 =====
	public HtmlLexer lexer = null;

	/**
	 * Supplies the default font used for sizing, and is asked to release memory when parsing runs
	 * out of it.
	 */
	private Board host = null;

	/**
	 * Receives requestFullRepaint from maybeRepaint while the page is still loading.
	 */
	private DragHandler repaintScheduler = null;

	/**
	 * Target page. Its visible width caps image placeholders and sets select width, its visible
	 * height decides the first repaint, and lastIndex is read after link text is appended.
	 */
	private TileMap page = null;

	/**
	 * Receives every text run, control, picture, spacer, table and style level that the handlers
	 * produce.
	 */
	Layout layoutBuilder = null;

	/**
	 * When non-null, canContinue gates each pass of the parse loop and shouldPause suppresses
	 * repaints. Its baseUrl is the fallback target for meta refresh, and image requests point its
	 * pageHandler at the fetcher.
	 */
	public Cursor2 loader = null;

	/**
	 * Created and started by requestResource on the first image, stylesheet or ad request, then
	 * reused for the rest of the page.
	 */
	public Cursor2 fetcher = null;

	/**
	 * page.lastIndex taken right after writing the link whose text is the smallest number seen so
	 * far; it stays -1 if no link text is numeric.
	 */
	public int minLinkNumberIndex = -1;

	/**
	 * Starts at 999, so only numeric link texts up to 999 are recorded. Because the test is <=, a
	 * tie goes to the later link: link texts "3", "1", "1" leave the index of the third link.
	 */
	private int minLinkNumber = 999;

	// 解析完成标志
	boolean finished = false;

	/**
	 * The select end tag emits an element only while this is set, and it is cleared when it does.
	 */
	private boolean inSelect = true;

	/**
	 * Becomes "emptyName" for a select written without attributes; otherwise it is the name
	 * attribute, or "" when that attribute is absent.
	 */
	private String selectName = null;

	private boolean selectMultiple = false;

	/**
	 * Options of the current select, each an Object[] of text, encoded value and Boolean selected.
	 * Created at the first option end, then handed to addSelectElement and reset to null.
	 */
	private Vector selectOptions = null;

	private boolean inOption = false;

	private String optionText = null;

	private String optionValue = null;

	private boolean optionSelected = false;

	/**
	 * Element id of the open link, returned by addEntryWithFlags. While it is not -1, text goes
	 * into linkText instead of being appended directly. Only the "a" inline handler resets it.
	 */
	private int pendingElement = -1;

	/**
	 * Link text gathered across several text tokens, so a numeric label such as "12" is tested as
	 * one string when flushed.
	 */
	private StringBuffer linkText = new StringBuffer();

	/**
	 * Base for resolving href, action and src values. It is set by the caller, not by the
	 * constructor.
	 */
	String baseUrl;

	/**
	 * Id returned by addForm, or -1 outside a form. Every input, select and textarea passes it so
	 * the control joins the enclosing form.
	 */
	private int formId = -1;

	private boolean inTextarea = false;

	private String textareaValue = null;

	private String textareaName = null;

	/**
	 * Cleared on the first repaint, so the "first screen filled" trigger fires at most once.
	 */
	private boolean firstPaint = true;

	/**
	 * Advanced only when more than a second has passed since Board.lastTick, because the time test
	 * short-circuits before the increment.
	 */
	private int tickCounter = 0;

	private boolean inTitle = false;

	private boolean inStyle = false;

	private boolean inScript = false;

	// 列表
	private boolean inListBlock = false;

	private boolean orderedList = false;

	/**
	 * Number shown before the next ordered-list item. An ol start tag resets it to 1, and each li
	 * end increments it while orderedList is set.
	 */
	private int listCounter = 1;

	/**
	 * Set by li and consumed by the next text that reaches handleText, so only the first text run
	 * of an item gets the bullet or number.
	 */
	private boolean pendingBullet = false;

	// 表格
	private boolean inTable = false;

	private boolean inCell = false;

	private boolean inPopup = false;

	// 链接
	private String baseHref = "";

	/**
	 * Meta refresh entries, each built from http-equiv, "|", the interval, ";" and the target URL.
	 * Created on the first refresh meta.
	 */
	public Vector refreshUrls = null;

	/**
	 * Receives the type/value pairs of ucf tags, so it must be set before a page containing one is
	 * parsed.
	 */
	public InputHandler inputHandler = null;

	/**
	 * Rule table shared by all selector lookups. Only parseStyleSheet creates it, so it stays null
	 * until stylesheet text arrives.
	 */
	private Hashtable styleRules = null;

	/**
	 * 0 means the default alignment and 1 means centred; it is forced to 0 for text and pictures
	 * inside tables.
	 */
	private int textAlign = 0;

	/**
	 * -1 means no background was chosen for the current block.
	 */
	private int backgroundColor = -1;

	/**
	 * Current text colour; -1 means "no colour" in every check below.
	 */
	private int textColor = -1577058305;

	/**
	 * Starts at the size of the host's default font; headings, big, small, font and CSS overwrite
	 * it, and each handler restores the saved value.
	 */
	private int fontSize = 0;

	private int fontWeight = Font.STYLE_PLAIN;

	/**
	 * Two rows of three values: row 0 becomes a spacer before a block and row 1 a spacer after it,
	 * and -1 marks an unset value. Every block resets it on entry.
	 */
	private int[][] blockBorders = { { -1, -1, -1 }, { -1, -1, -1 } };

	/**
	 * Bit 2 means colour is decided, 4 alignment, 8 font size, and 1 all three. Each rule step
	 * skips properties whose bit is already set, so the first rule to set a value wins. Bit 4 is
	 * preset inside tables, so CSS centring is ignored there.
	 */
	private int propertyFlags = 0;

	/**
	 * Bit 2 means background is decided; bits 4 through 128 stand for the six blockBorders cells
	 * in row order. Bit 1 is added once every bit in 254 is set, so later box rules are skipped.
	 */
	private int borderFlags = 0;

	/**
	 * The tag, id and class stacks are pushed and popped together, one entry per styled element (a
	 * String[] of selectors, or null). They give resolveStyles the chain of ancestors for
	 * contextual rules.
	 */
	private Stack tagStack = new Stack();

	private Stack idStack = new Stack();

	private Stack classStack = new Stack();

	/**
	 * Bit 1 is set inside del and passed with each text run; the inline handler saves and restores
	 * it.
	 */
	private int deleteFlags = 0;

	/**
	 * Border colour and border style are kept only for the popup test in handleBlock; the first
	 * rule that supplies each one wins.
	 */
	private int borderColor = -1;

	private String borderStyle = null;

	/**
	 * Counts ad comments whose prefix matched while ads were enabled; it is compared with
	 * Board.adLimit before being incremented.
	 */
	private byte adCount = 0;

	/**
	 * Shared by every recursive parse call, and each call clears it on entry. The tag case flushes
	 * pending text before it recurses, so clearing never drops text.
	 */
	private StringBuffer textBuf = new StringBuffer();

	// ===== 构造函数 =====
	public HtmlParser(Board host, Cursor2 loader, TileMap page, DragHandler repaintScheduler, Layout layoutBuilder) {
		this.host = host;
		this.loader = loader;
		this.page = page;
		this.repaintScheduler = repaintScheduler;
		this.layoutBuilder = layoutBuilder;
		// Taken from the host's default font so that text outside any sized element keeps the
		// platform default size.
		this.fontSize = AppBootstrap.getFont(this.host.defaultFont).getSize();
	}

	// 跳过当前开始标签并解析其内容
	private void parseChildren() {
		// If the lexer is already at the end, the start tag is only skipped and no child parse
		// starts on exhausted input.
		if (lexer.atEnd()) {
			lexer.skipToken();
		} else {
			lexer.skipToken();
			parse();
		}
	}

	/**
	 * Handles token type 1 as end of input, 2 as a start tag, 3 as an end token that returns to
	 * the caller, and 998 as a token to skip. Types 4, and 6 when a tag name is present, are
	 * buffered as text, and type 9 goes to the ad comment check.
	 */
	final void parse() {
		StringBuffer buf = this.textBuf;
		buf.setLength(0);

		boolean continueParsing = true;

		do {
			try {
				// A cancelled loader makes each level return in turn: the parent runs its end
				// handling, skips a token, then sees the same check on its next pass.
				if (this.loader != null && !this.loader.canContinue()) {
					return;
				}

				int type = this.lexer.tokenType();
				switch (type) {
				// Flushes the last buffered text and sets finished, so every enclosing parse stops
				// as well.
				case 1:
					handleText(buf.toString());
					this.finished = true;
					continueParsing = false;
					break;

				case 2: {
					// Text before a tag is flushed first, so it is laid out with the style levels
					// of the enclosing element, not the new one.
					if (buf != null && buf.length() > 0) {
						handleText(buf.toString());
						buf.setLength(0);
					}

					// Lower-cased so tag matching ignores case.
					String tagName = this.lexer.tagName().toLowerCase();
					boolean skipClose = false;

					// Inside a script, any other tag skips all handlers and only has its children
					// parsed, so nothing in the script reaches the layout.
					if (this.inScript && !"script".equals(tagName)) {
						skipClose = false;
					} else if ("form".equals(tagName)) {
						String action = "";
						String method = "";
						String charset = "";
						String enctype = "";

						int attrCount = this.lexer.attrCount();
						for (int i = 0; i < attrCount; i++) {
							String attrName = this.lexer.attrName(i);
							this.lexer.attrValue(i);
							if ("action".equals(attrName)) {
								action = Url.resolveRelative(this.baseUrl, this.lexer.attrValue(i));
							} else if ("method".equals(attrName)) {
								method = this.lexer.attrValue(i);
							} else if ("charset".equals(attrName)) {
								charset = this.lexer.attrValue(i);
							} else if ("enctype".equals(attrName)) {
								enctype = this.lexer.attrValue(i);
							}
						}

						// Any method other than post, in any case and including a missing one, is
						// sent as 0.
						boolean isPost = "post".equals(method.toLowerCase());
						this.formId = this.layoutBuilder.addForm(
								AppBootstrap.encodeString(action),
								AppBootstrap.encodeString(enctype),
								AppBootstrap.encodeString(charset),
								(byte) (isPost ? 1 : 0),
								(byte) 1
						);
					} else if ("input".equals(tagName)) {
						handleInput();
					} else if ("br".equals(tagName)) {
						this.layoutBuilder.newLine();
					} else if ("a".equals(tagName)) {
						String href = "";
						String name = null;
						String id = null;

						int attrCount = this.lexer.attrCount();
						for (int i = 0; i < attrCount; i++) {
							String attrName = this.lexer.attrName(i);
							if ("href".equals(attrName)) {
								href = Url.resolveRelative(this.baseUrl, this.lexer.attrValue(i));
							} else if ("name".equals(attrName)) {
								name = this.lexer.attrValue(i);
							} else if ("id".equals(attrName)) {
								id = this.lexer.attrValue(i);
							}
						}

						// The id wins over name when both are present.
						if (AppBootstrap.hasText(id)) {
							this.layoutBuilder.registerAnchor(id);
						} else if (AppBootstrap.hasText(name)) {
							this.layoutBuilder.registerAnchor(name);
						}

						if (href != null) {
							// Text of an enclosing link is written under its own element id before
							// pendingElement is replaced by the new link.
							this.flushPendingText();
							this.pendingElement = this.layoutBuilder.addEntryWithFlags(-1, -1, false, false, (byte) 1, AppBootstrap.encodeString(href));
						}

						// The inline handler parses the link's children itself and clears
						// pendingElement afterwards, so the generic child parse is skipped.
						this.handleInline("a");
						skipClose = true;
					} else if ("img".equals(tagName)) {
						handleImg();
					} else if ("font".equals(tagName)) {

						int attrCount = this.lexer.attrCount();
						String colorAttr = null;
						String sizeAttr = null;
						for (int i = 0; i < attrCount; i++) {
							String attrName = this.lexer.attrName(i);
							if ("color".equals(attrName)) {
								colorAttr = this.lexer.attrValue(i);
							}

							if ("size".equals(attrName)) {
								sizeAttr = this.lexer.attrValue(i);
							}
						}

						// A colour that StyleParser cannot parse (it returns -1) falls back to the
						// current text colour.
						int textColorVal = this.textColor;
						if (AppBootstrap.hasText(colorAttr)) {
							int color = StyleParser.parseColor(colorAttr);
							if (color != -1) {
								textColorVal = color;
							}
						}
						this.layoutBuilder.setTextColor(textColorVal);

						int fontSize = 1;
						if (AppBootstrap.hasText(sizeAttr)) {
							fontSize = AppBootstrap.parseInt(sizeAttr);
						}
						// Maps the HTML size onto two sizes: size="5" gives SIZE_LARGE, while "3"
						// or a missing size gives SIZE_SMALL. The font end tag pops this level and
						// resets the colour.
						fontSize = fontSize > 4 ? Font.SIZE_LARGE : Font.SIZE_SMALL;
						this.layoutBuilder.pushFontSize(fontSize);
					} else if ("select".equals(tagName)) {
						int attrCount = this.lexer.attrCount();
						this.inSelect = true;

						if (attrCount <= 0) {
							this.selectName = "emptyName";
							this.selectMultiple = false;
						} else {
							String name = "";
							boolean multiple = false;

							for (int i = 0; i < attrCount; i++) {
								String attrName = this.lexer.attrName(i);
								if ("name".equals(attrName)) {
									name = this.lexer.attrValue(i);
								} else if ("multiple".equals(attrName)) {
									String multipleVal = this.lexer.attrValue(i);
									// A bare multiple attribute, whose value is null, counts as
									// true; otherwise only "true" or "multiple", ignoring case,
									// enables it.
									if (multipleVal == null) {
										multiple = true;
									} else {
										multipleVal = multipleVal.toLowerCase();
										multiple = "true".equals(multipleVal) || "multiple".equals(multipleVal);
									}
								}
							}

							String selectName = "";
							if (name != null) {
								selectName = name;
							}

							this.selectName = selectName;
							this.selectMultiple = multiple;
						}
					} else if ("option".equals(tagName)) {
						String value = "";
						// The option text arrives later through handleText, and the option end tag
						// stores the triple.
						this.inOption = true;

						boolean selected = false;
						int attrCount = this.lexer.attrCount();
						for (int i = 0; i < attrCount; i++) {
							String attrName = this.lexer.attrName(i);
							String attrValue = this.lexer.attrValue(i);
							if ("value".equals(attrName)) {
								value = attrValue;
							} else if ("selected".equals(attrName)) {
								selected = true;
							}
						}

						this.optionValue = value;
						this.optionSelected = selected;
					} else if ("title".equals(tagName)) {
						this.inTitle = true;
					} else if ("style".equals(tagName)) {
						this.inStyle = true;
					} else if ("script".equals(tagName)) {
						this.inScript = true;
					} else if ("hr".equals(tagName)) {
						this.handleHr();
					} else if ("big".equals(tagName)) {
						this.handleInline("big");
						skipClose = true;
					} else if ("small".equals(tagName)) {
						this.handleInline("small");
						skipClose = true;
					} else if ("b".equals(tagName) || "strong".equals(tagName)) {
						this.handleBold();
						skipClose = true;
					} else if (!"i".equals(tagName) && !"italic".equals(tagName) && !"u".equals(tagName)) {
						if ("p".equals(tagName)) {
							this.handleBlock("p");
							skipClose = true;
						} else if ("div".equals(tagName)) {
							this.handleBlock("div");
							skipClose = true;
						} else if ("span".equals(tagName)) {
							this.handleInline("span");
							skipClose = true;
						} else if ("base".equals(tagName)) {
							this.handleBase();
						} else if ("meta".equals(tagName)) {
							this.handleMeta();
						} else if ("textarea".equals(tagName)) {
							this.handleTextarea();
						} else if ("ucf".equals(tagName)) {
							this.handleUcf();
						} else if ("h1".equals(tagName) || "h2".equals(tagName) || "h3".equals(tagName) || "h4".equals(tagName) || "h5".equals(tagName)
								|| "h6".equals(tagName)) {

							this.handleBlock(tagName);
							skipClose = true;
						} else if ("link".equals(tagName)) {
							this.handleLink();
						} else if ("li".equals(tagName)) {
							// li only arms the bullet. Its end tag, reached through the generic
							// path, advances the counter and breaks the line.
							this.pendingBullet = true;
						} else if ("ul".equals(tagName)) {
							this.inListBlock = true;
							this.orderedList = false;
							this.layoutBuilder.newLine();
						} else if ("ol".equals(tagName)) {
							this.inListBlock = true;
							this.orderedList = true;
							this.listCounter = 1;
							this.layoutBuilder.newLine();
						} else if ("table".equals(tagName)) {
							// When tables are disabled or a popup block is open, inTable stays
							// false, so handleText does not drop text outside cells.
							if (Board.isTablesEnabled() && !this.inPopup) {
								this.inTable = true;
								this.inCell = false;
								this.layoutBuilder.beginTable();
							}
						} else if ("tr".equals(tagName)) {
							this.layoutBuilder.beginRow();
						} else if ("td".equals(tagName) || "th".equals(tagName)) {
							this.inCell = true;
							this.layoutBuilder.beginCell();
							if ("th".equals(tagName)) {
								// For th, the bold inline handler parses the cell contents, and
								// the end tag is handled here right after it, because the generic
								// path is skipped.
								this.handleBold();
								this.handleEndTag(tagName);
								skipClose = true;
							}
						} else if ("body".equals(tagName)) {
							this.handleBlock("body");
							skipClose = true;
						} else if ("embed".equals(tagName)) {
							this.handleEmbed();
						} else if ("del".equals(tagName)) {
							this.handleDel();
							skipClose = true;
						}
					}

					// 未自行解析内容的标签在此解析子节点并处理结束标签
					if (!skipClose) {
						parseChildren();
						handleEndTag(tagName);
					}

					// Skips the token that stopped the child parse, which is this element's end,
					// so the loop carries on with the next sibling.
					if (!this.finished) {
						this.lexer.setTokenType(3);
						this.lexer.skipToken();
					}
					break;
				}

				case 3:
					// An end token hands control back to the caller that opened the element, after
					// the pending text is laid out in the current context.
					if (buf != null && buf.length() > 0) {
						handleText(buf.toString());
						buf.setLength(0);
					}

					continueParsing = false;
					break;

				case 998:
					this.lexer.skipToken();
					break;

				default: {
					// Adjacent text tokens are joined in the buffer, so handleText gets one string
					// per run between tags.
					String text = this.lexer.textValue();
					if (text != null && text.length() > 0) {
						if (text != null && text.length() > 0) {
							if (type == 4 || (type == 6 && this.lexer.tagName() != null)) {
								if (buf == null) {
									buf = new StringBuffer();
								}

								buf.append(text);
							} else if (type == 9) {
								handleAdComment(text);
							}
						}
					}

					this.lexer.skipToken();
					break;
				}
				}
			} catch (OutOfMemoryError e) {

				if (this.host != null) {
					// After the host frees memory the loop carries on, instead of the error ending
					// the parse.
					this.host.releaseMemory();
				}
			}
		} while (continueParsing && !this.finished);

	}

	/**
	 * The order of checks decides priority: text in a table outside any cell is dropped before
	 * style, title, script, option or textarea handling. An option or textarea keeps only the last
	 * text run it receives.
	 */
	private void handleText(String text) {
		if (text == null || text.length() == 0) {
			return;
		}

		if (this.inTable && !this.inCell) {
			return;
		}

		// style标签
		if (this.inStyle) {
			parseStyleSheet(text);
			return;
		}

		if (this.inTitle) {
			this.layoutBuilder.setPageName(text);
			return;
		}

		if (this.inScript) {
			return;
		}

		if (this.inOption) {
			this.optionText = text;
			return;
		}

		if (this.inTextarea) {
			this.textareaValue = text;
			return;
		}

		String displayText = text;
		if (this.inListBlock && this.pendingBullet) {
			if (this.orderedList) {
				// Numbers an ordered item: with listCounter 2 and text "Foo", the result is
				// "2.Foo". Unordered items get a fixed bullet character instead.
				displayText = new StringBuffer().append(this.listCounter).append(".").append(text).toString();

			} else {
				displayText = new StringBuffer().append("\u25c7").append(text).toString();
			}

			this.pendingBullet = false;
		}

		if (this.pendingElement != -1) {
			this.linkText.append(displayText);

		} else {
			// Inside a table the alignment passed is always 0, whatever textAlign holds.
			this.layoutBuilder.appendCharsFlagged(displayText.toCharArray(), this.pendingElement, this.inTable ? 0 : this.textAlign, this.deleteFlags);
		}

		maybeRepaint();
	}

	/**
	 * Writes the gathered link text under the open link's element id, then clears the buffer, so
	 * calling it twice writes nothing twice.
	 */
	private final void flushPendingText() {
		if (this.linkText.length() > 0) {
			char[] chars = AppBootstrap.bufferChars(this.linkText);

			this.layoutBuilder.appendCharsFlagged(chars, this.pendingElement, this.inTable ? 0 : this.textAlign, this.deleteFlags);
			String textStr = new String(chars);
			// Tracks the numeric link with the smallest value, using the page index reached right
			// after this append.
			if (AppBootstrap.isNumber(textStr)) {
				int number = AppBootstrap.parseInt(textStr);
				if (number <= this.minLinkNumber) {
					this.minLinkNumber = number;
					this.minLinkNumberIndex = this.page.lastIndex;
				}
			}

			this.linkText.setLength(0);
		}
	}

	// 超过一秒后每32次调用刷新一次界面，首屏填满时也刷新一次
	private void maybeRepaint() {

		// While the loader asks to pause, no repaint is requested at all.
		if (this.loader != null && this.loader.shouldPause()) {
			return;
		}
		if (System.currentTimeMillis() - Board.lastTick > 1000L && ++this.tickCounter % 32 == 0
				|| this.firstPaint && this.layoutBuilder.cursorY > this.page.visibleHeight) {
			if (this.firstPaint) {
				this.firstPaint = false;
			}
			this.repaintScheduler.requestFullRepaint();
		}
	}

	/**
	 * Tags whose handlers parse their own children return early here because those handlers
	 * already restore their state. Inside a script every end except script's is ignored.
	 */
	private void handleEndTag(String tagName) {
		if (this.inScript && !"script".equals(tagName)) {
			return;
		}

		if ("form".equals(tagName)) {
			// Controls after the form end no longer join it.
			this.formId = -1;
			this.layoutBuilder.newLine();
			return;
		}

		if ("a".equals(tagName)) {
			return;
		}

		if ("font".equals(tagName)) {
			// Undoes the font start tag: the colour is reset and its pushed size level popped.
			layoutBuilder.resetTextColor();
			this.layoutBuilder.popLevel();
			return;
		}

		if ("select".equals(tagName)) {
			if (this.inSelect) {
				this.inSelect = false;
				byte[] nameBytes = AppBootstrap.encodeString(this.selectName);
				// The encoded name serves as both name and id. The width is half the visible page
				// width, so 240 gives 120, and an empty Vector stands in when the select had no
				// options.
				this.layoutBuilder.addSelectElement(nameBytes, nameBytes, this.selectMultiple, false, this.formId, (byte) 0, this.selectOptions == null ? new Vector() : this.selectOptions, this.page.visibleWidth >> 1);

				this.selectOptions = null;
			}
			return;
		}

		if ("option".equals(tagName)) {
			if (this.selectOptions == null) {
				this.selectOptions = new Vector();
			}

			// The option text may be null if the option had no text. The value is encoded here,
			// and the state is cleared for the next option.
			Object[] option = { this.optionText, AppBootstrap.encodeString(this.optionValue), new Boolean(this.optionSelected) };
			this.selectOptions.addElement(option);
			this.inOption = false;
			this.optionValue = null;
			this.optionText = null;
			return;
		}

		if ("title".equals(tagName)) {
			this.inTitle = false;
			return;
		}

		if ("style".equals(tagName)) {
			this.inStyle = false;
			return;
		}

		if ("script".equals(tagName)) {
			this.inScript = false;
			return;
		}

		if ("big".equals(tagName)) {
			return;
		}

		if ("small".equals(tagName)) {
			return;
		}

		if ("b".equals(tagName) || "strong".equals(tagName)) {
			return;
		}

		if ("i".equals(tagName) || "em".equals(tagName) || "u".equals(tagName)) {
			return;
		}

		if ("p".equals(tagName)) {
			return;
		}

		if ("div".equals(tagName)) {
			return;
		}

		if ("span".equals(tagName)) {
			return;
		}

		if ("textarea".equals(tagName)) {
			byte[] nameBytes = AppBootstrap.encodeString(this.textareaName);
			byte[] valueBytes = AppBootstrap.encodeString(this.textareaValue);
			// A textarea without a name still emits, with an empty name array.
			if (nameBytes == null) {
				nameBytes = new byte[0];
			}
			if (this.inTextarea) {
				// The element is emitted only while a textarea is open, and its content is
				// whatever text handleText stored last.
				this.layoutBuilder.addTextElement(nameBytes, valueBytes, nameBytes, 0, 0, -1, 18, this.formId, false);
			}

			this.inTextarea = false;
			this.textareaValue = null;
			this.textareaName = null;
			return;
		}

		if ("h1".equals(tagName) || "h2".equals(tagName) || "h3".equals(tagName) || "h4".equals(tagName) || "h5".equals(tagName)
				|| "h6".equals(tagName)) {

			return;
		}

		if ("li".equals(tagName)) {
			// Only ordered lists advance the counter; every item end breaks the line.
			if (this.orderedList) {
				this.listCounter++;
			}
			this.layoutBuilder.newLine();
			return;
		}

		if ("ul".equals(tagName)) {
			this.inListBlock = false;
			return;
		}

		if ("ol".equals(tagName)) {
			this.inListBlock = false;
			return;
		}

		if ("table".equals(tagName)) {
			// endTable runs at every table end, whether or not beginTable ran for it.
			this.inTable = false;
			this.layoutBuilder.endTable();
			return;
		}

		if (!"tr".equals(tagName) && ("td".equals(tagName) || "th".equals(tagName))) {
			this.inCell = false;
			this.layoutBuilder.endCell();
		}
	}

	/**
	 * A ucf tag without a type is ignored; with one, type and value (possibly null) go to
	 * inputHandler.
	 */
	private void handleUcf() {
		String type = null;
		String value = null;

		int attrCount = this.lexer.attrCount();
		for (int i = 0; i < attrCount; i++) {
			String attrName = this.lexer.attrName(i);
			String attrValue = this.lexer.attrValue(i);
			if ("type".equals(attrName)) {
				type = attrValue;
			}

			if ("value".equals(attrName)) {
				value = attrValue;
			}
		}

		if (type != null) {
			this.inputHandler.addInputValue(type, value);
		}
	}

	/**
	 * Only records the name and opens textarea mode. The content comes through handleText, and the
	 * end tag builds the element.
	 */
	private final void handleTextarea() {
		String name = null;

		int attrCount = this.lexer.attrCount();
		for (int i = 0; i < attrCount; i++) {
			String attrName = this.lexer.attrName(i);
			String attrValue = this.lexer.attrValue(i);
			if ("name".equals(attrName)) {
				name = attrValue;
			}
		}

		this.inTextarea = true;
		this.textareaName = name;
	}

	/**
	 * A refresh meta adds an entry to refreshUrls. A content-type meta can switch the lexer's
	 * charset, but only when none is set yet.
	 */
	private void handleMeta() {
		String httpEquiv = null;
		String content = null;

		int attrCount = this.lexer.attrCount();
		for (int i = 0; i < attrCount; i++) {
			String attrName = this.lexer.attrName(i);
			String attrValue = this.lexer.attrValue(i);
			if ("http-equiv".equals(attrName)) {
				httpEquiv = attrValue;
			} else if ("content".equals(attrName)) {
				content = attrValue;
			}
		}

		if (AppBootstrap.hasText(httpEquiv) && "refresh".equals(httpEquiv.toLowerCase())) {
			String refreshContent = content;
			if (this.refreshUrls == null) {
				this.refreshUrls = new Vector();
			}

			try {
				String interval = null;
				String url = null;
				String delimiter = "|";
				if (AppBootstrap.hasText(refreshContent)) {
					int position = 0;
					int limit = refreshContent.length();

					// Parses content such as "5; url=next.html": skip spaces, then scan to the
					// first ',', ';' or space, which leaves the interval "5".
					while (position != limit && refreshContent.charAt(position) == ' ') {
						++position;
					}

					while (position != limit && refreshContent.charAt(position) != ',' && refreshContent.charAt(position) != ';'
							&& refreshContent.charAt(position) != ' ') {
						++position;
					}

					if (position == limit) {
						interval = refreshContent.trim();
					} else {
						interval = refreshContent.substring(0, position).trim();
						// Steps over the separator and any spaces, then optionally over "url" or
						// "URL", spaces, '=' and spaces. If no '=' follows, position stays before
						// "url".
						++position;

						while (position != limit && refreshContent.charAt(position) == ' ') {
							++position;
						}

						int urlCheckPosition = position;
						boolean maybeUrl = refreshContent.startsWith("url", position) || refreshContent.startsWith("URL", position);
						if (maybeUrl) {
							urlCheckPosition += 3;
							while (urlCheckPosition != limit && refreshContent.charAt(urlCheckPosition) == ' ') {
								++urlCheckPosition;
							}

							if (urlCheckPosition != limit && refreshContent.charAt(urlCheckPosition) == '=') {
								++urlCheckPosition;
								while (urlCheckPosition != limit && refreshContent.charAt(urlCheckPosition) == ' ') {
									++urlCheckPosition;
								}

								position = urlCheckPosition;
							}
						}

						int urlEnd = limit;
						// For a quoted URL, as in 3;url='a.html', position moves past the opening
						// quote and urlEnd scans back to the last matching quote.
						if (position < limit && (refreshContent.charAt(position) == '"' || refreshContent.charAt(position) == '\'')) {
							char quote = refreshContent.charAt(position);
							++position;

							while (urlEnd > position && refreshContent.charAt(--urlEnd) != quote) {
							}
						}

						// If no closing quote is found, urlEnd has fallen back to position and is
						// reset to the end of the content.
						if (urlEnd == position) {
							urlEnd = limit;
						}

						if (position < limit) {
							String candidate = refreshContent.substring(position, urlEnd).trim();
							url = Url.resolveRelative(this.loader.baseUrl, candidate);
						}
					}
				}

				// A missing interval becomes "0" and a missing URL means the loader's own URL, so
				// content "0" yields interval "0" aimed at the current page.
				String intervalString = AppBootstrap.isEmpty(interval) ? "0" : interval;
				String targetUrl = AppBootstrap.isEmpty(url) ? this.loader.baseUrl : url;
				String refreshKey = AppBootstrap.join3(httpEquiv, delimiter, AppBootstrap.join3(intervalString, ";", targetUrl));
				this.refreshUrls.addElement(refreshKey);
			} catch (Exception ignored) {
			}

		} else if (AppBootstrap.hasText(httpEquiv) && "content-type".equals(httpEquiv.toLowerCase()) && content != null
				&& AppBootstrap.isEmpty(this.lexer.charsetName)) {
			String[] split = AppBootstrap.parseContentType(content);
			// The second element returned by parseContentType is the charset; without one nothing
			// changes.
			if (AppBootstrap.isEmpty(split[1])) {
				return;
			}

			// Only gb2312, in any case, makes the lexer re-decode from its current position; an
			// unsupported encoding keeps the current decoding.
			if ("gb2312".equals(split[1].toLowerCase())) {
				try {
					this.lexer.reparseCharset(this.lexer.position, split[1]);
				} catch (UnsupportedEncodingException ignored) {
				}
			}

		}
	}

	private void handleBase() {
		int attrCount = this.lexer.attrCount();

		for (int i = 0; i < attrCount; i++) {
			String attrName = this.lexer.attrName(i);
			String attrValue = this.lexer.attrValue(i);
			if ("href".equals(attrName)) {
				// A missing or empty href resets baseHref to "", which turns off the base handling
				// in handleImg.
				this.baseHref = attrValue != null && attrValue.length() != 0 ? attrValue : "";
			}
		}

	}

	/**
	 * b and strong share the inline handler; "b" as the tag name selects bold weight there.
	 */
	private void handleBold() {
		this.handleInline("b");
	}

	private void handleHr() {
		String id = null;
		String cls = null;

		int attrCount = this.lexer.attrCount();
		// Default rule colour; an id rule is applied first and a matching class rule then
		// overrides it.
		int color = 0x10101;

		for (int i = 0; i < attrCount; i++) {
			String attrName = this.lexer.attrName(i);
			String attrValue = this.lexer.attrValue(i);
			if ("id".equals(attrName)) {
				id = attrValue;
			} else if ("class".equals(attrName)) {
				cls = attrValue;
			}
		}

		if (id != null) {
			int byId = StyleParser.lookupInt("#" + id, this.styleRules, 1);
			if (byId != -1) {
				color = byId;
			}
		}

		if (cls != null) {
			int byClass = StyleParser.lookupIntAny(cls, this.styleRules);
			if (byClass != -1) {
				color = byClass;
			}
		}

		// 65793 equals the default 0x10101, so the second argument is 0 unless a stylesheet rule
		// changed the colour.
		this.layoutBuilder.addSpacer(1, color == 65793 ? 0 : 1, color);
	}

	private void handleImg() {
		// 统计属性数量
		int attrCount;
		// An img with no attributes is skipped entirely.
		if ((attrCount = this.lexer.attrCount()) <= 0) {
			return;
		}

		// 图片相关属性
		String imgSrc = "";
		int width = 0;
		int height = 0;
		String altText = "";
		boolean excludeFromSelection = false;
		String id = null;

		// 解析所有属性
		for (int i = 0; i < attrCount; i++) {
			String attrName = this.lexer.attrName(i);

			if ("src".equals(attrName)) {
				// 存在 base href 时以其为基准解析地址
				if (this.baseHref != null && this.baseHref.length() > 0) {
					String resolvedUrl = this.baseUrl;
					if (this.baseHref.startsWith("http://") || this.baseHref.startsWith("https://")) {
						resolvedUrl = this.baseHref;
					} else {
						int slashIndex = resolvedUrl.lastIndexOf(47);
						if (slashIndex > 0) {
							resolvedUrl = new StringBuffer().append(resolvedUrl.substring(0, slashIndex + 1)).append(this.baseHref)
									.append(resolvedUrl.substring(slashIndex + 1, resolvedUrl.length())).toString();
						}
					}

					imgSrc = Url.resolveRelative(resolvedUrl, this.lexer.attrValue(i));
				} else {
					imgSrc = Url.resolveRelative(this.baseUrl, this.lexer.attrValue(i));
				}
			} else if ("width".equals(attrName)) {
				width = AppBootstrap.parseInt(this.lexer.attrValue(i));
			} else if ("height".equals(attrName)) {
				height = AppBootstrap.parseInt(this.lexer.attrValue(i));
			} else if ("alt".equals(attrName)) {
				altText = this.lexer.attrValue(i);
			} else if ("noselect".equals(attrName)) {
				excludeFromSelection = "true".equals(this.lexer.attrValue(i));
			} else if ("id".equals(attrName)) {
				id = this.lexer.attrValue(i);
			}
		}

		// 如果图片源URL为空，直接返回
		boolean hasSrc = imgSrc != null && imgSrc.length() != 0;
		// An image with no resolvable src adds nothing and requests nothing.
		if (!hasSrc) {
			return;
		}

		// 设置锚点标识
		this.layoutBuilder.registerAnchor(id);

		// When images are off, the space reserved is one wide character plus 2 by one line, or the
		// alt text width plus 4. Either way it is capped at visible width minus 2.
		if (ImageSettings.imageMode == 0) {
			width = AppBootstrap.charWidth(this.host.defaultFont, '\u7f2c') + 2;
			height = AppBootstrap.fontHeight(this.host.defaultFont);

			if (AppBootstrap.hasText(altText)) {
				width = AppBootstrap.stringWidth(this.host.defaultFont, altText) + 4;
			}

			if (width > this.page.visibleWidth - 2) {
				width = this.page.visibleWidth - 2;
			}
		}

		int negWidth = -width;
		int negHeight = -height;
		// Centring applies only outside tables.
		boolean centered = !this.inTable && this.textAlign == 1;
		// noselect pictures get element -1. A picture inside a link first flushes the link text
		// and then joins the link. Otherwise the picture gets its own "img" entry, which is
		// cleared right after so it cannot capture later text.
		if (excludeFromSelection) {
			this.layoutBuilder.addPicture(AppBootstrap.encodeString(imgSrc), negWidth, negHeight, centered, -1, AppBootstrap.encodeString(altText));
		} else if (this.pendingElement != -1) {
			this.flushPendingText();
			this.layoutBuilder.addPicture(AppBootstrap.encodeString(imgSrc), negWidth, negHeight, centered, this.pendingElement, AppBootstrap.encodeString(altText));
		} else {
			this.pendingElement = this.layoutBuilder.addEntry(-1, true, (byte) 1, AppBootstrap.encodeString("img"));
			this.layoutBuilder.addPicture(AppBootstrap.encodeString(imgSrc), negWidth, negHeight, centered, this.pendingElement, AppBootstrap.encodeString(altText));
			this.pendingElement = -1;
		}

		boolean isQualityMode = this.page.layerType == 2 || this.page.layerType == 4;
		boolean sizeDefined = AppBootstrap.isPresent(this.page.layerSize);
		// Only when the page's layer type is 2 or 4 and its layer size is present is the fetch
		// skipped; otherwise the image is requested whenever images are on and a loader exists.
		boolean needFetch = !isQualityMode || !sizeDefined;
		if (needFetch && ImageSettings.imageMode != 0 && imgSrc != null && imgSrc.length() != 0 && this.loader != null) {
			requestResource(imgSrc, 1);
		}

		this.maybeRepaint();
	}

	/**
	 * Closes the lexer, clears the layout buffer and drops every reference and collection. Any
	 * later parse or handler call would meet null fields.
	 */
	public final void release() {
		if (this.lexer != null) {
			this.lexer.close();
		}

		this.baseHref = null;
		this.repaintScheduler = null;
		this.host = null;
		if (this.layoutBuilder != null) {
			this.layoutBuilder.clearBuffer();
			this.layoutBuilder = null;
		}

		this.textareaName = null;
		this.textareaValue = null;
		this.selectName = null;
		this.lexer = null;
		this.inputHandler = null;
		this.page = null;
		this.selectOptions = null;
		this.optionValue = null;
		this.optionText = null;
		this.refreshUrls = null;
		this.fetcher = null;
		this.baseUrl = null;
		if (this.textBuf != null) {
			this.textBuf.setLength(0);
		}

		this.textBuf = null;
		if (this.linkText != null) {
			this.linkText.setLength(0);
		}

		this.linkText = null;
		if (this.styleRules != null) {
			this.styleRules.clear();
			this.styleRules = null;
		}

		if (this.idStack != null) {
			this.idStack.removeAllElements();
			this.idStack = null;
		}

		if (this.classStack != null) {
			this.classStack.removeAllElements();
			this.classStack = null;
		}

		if (this.tagStack != null) {
			this.tagStack.removeAllElements();
			this.tagStack = null;
		}

		this.blockBorders = null;
	}

	private void handleLink() {
		String href = null;
		String rel = null;
		String type = null;

		int attrCount = this.lexer.attrCount();

		for (int i = 0; i < attrCount; i++) {
			String attrName = this.lexer.attrName(i);
			if ("href".equals(attrName)) {
				href = Url.resolveRelative(this.baseUrl, this.lexer.attrValue(i));
			} else if ("rel".equals(attrName)) {
				rel = this.lexer.attrValue(i);
			} else if ("type".equals(attrName)) {
				type = this.lexer.attrValue(i);
			}
		}

		// Only exact rel="stylesheet" and type="text/css" load an external sheet.
		if ("stylesheet".equals(rel) && "text/css".equals(type) && AppBootstrap.hasText(href)) {
			try {
				// The parsing thread blocks on this object's monitor until another thread notifies
				// it. Any exception, including an interruption, is swallowed, and parsing resumes
				// without the sheet.
				synchronized (this) {
					this.requestResource(href, 2);
					this.wait();
				}
			} catch (Exception ignored) {
			}

		}
	}

	private void handleInput() {
		String id = null;
		String name = "";
		String value = "";
		String type = "text";
		// Defaults: type text, maxlength 8192, and the id falls back to the name bytes.
		int maxLength = 8192;
		boolean selected = false;
		boolean disabled = false;
		boolean cameraModel = false;
		String src = "";
		int width = 0;
		int height = 0;
		String altText = "";
		String cls = null;

		int attrCount = this.lexer.attrCount();
		for (int i = 0; i < attrCount; i++) {
			String attrName = this.lexer.attrName(i);
			if ("name".equals(attrName)) {
				name = this.lexer.attrValue(i);
			} else if ("value".equals(attrName)) {
				value = this.lexer.attrValue(i);
			} else if ("type".equals(attrName)) {
				type = this.lexer.attrValue(i);
			} else if ("maxlength".equals(attrName)) {
				maxLength = AppBootstrap.parseInt(this.lexer.attrValue(i));
			} else if ("disabled".equals(attrName)) {
				// Only disabled="true" disables the input, while checked with any value selects
				// it.
				if ("true".equals(this.lexer.attrValue(i))) {
					disabled = true;
				}
			} else if ("checked".equals(attrName)) {
				selected = true;
			} else if ("id".equals(attrName)) {
				id = this.lexer.attrValue(i);
			} else if ("src".equals(attrName)) {
				src = this.lexer.attrValue(i);
			} else if ("width".equals(attrName)) {
				width = AppBootstrap.parseInt(this.lexer.attrValue(i));
			} else if ("height".equals(attrName)) {
				height = AppBootstrap.parseInt(this.lexer.attrValue(i));
			} else if ("alt".equals(attrName)) {
				altText = this.lexer.attrValue(i);
			} else if ("extend".equals(attrName)) {
				String extValue = this.lexer.attrValue(i);
				if (AppBootstrap.hasText(extValue)) {
					cameraModel = extValue.equals("cameraModel");
				}
			} else if ("class".equals(attrName)) {
				cls = this.lexer.attrValue(i);
			}
		}

		byte[] nameBytes = AppBootstrap.encodeString(name);
		byte[] idBytes = id == null ? nameBytes : AppBootstrap.encodeString(id);
		byte[] valueBytes = AppBootstrap.encodeString(value);
		// text gives text field kind 0 and password kind 1.
		boolean isTextual = "text".equals(type) || "password".equals(type);
		if (isTextual) {
			int inputType;
			if ("password".equals(type)) {
				inputType = 1;
			} else {
				inputType = 0;
			}

			this.layoutBuilder.addTextElement(nameBytes, valueBytes, idBytes, 1, -1, maxLength, inputType, this.formId, disabled);
		} else {
			boolean isCheckbox = "checkbox".equals(type);
			if (!isCheckbox && !"radio".equals(type)) {
				boolean isButton = "reset".equals(type) || "submit".equals(type) || "button".equals(type);
				if (!isButton) {
					if ("file".equals(type)) {
						// File inputs get kind 62 with the camera extension and 6 without it on
						// devices that support a camera, and 61 elsewhere.
						byte inputKind = (byte) (Board.supportsCamera() ? (cameraModel ? 62 : 6) : 61);
						this.layoutBuilder.addRefElement(nameBytes, this.formId, idBytes, (byte[]) null, inputKind);
					} else {
						if ("hidden".equals(type)) {
							this.layoutBuilder.addHiddenElement(nameBytes, valueBytes, this.formId, idBytes);
							return;
						}

						if ("image".equals(type)) {
							// The image input's src resolves against baseUrl, not baseHref, and is
							// fetched as an image whenever it resolves to a non-empty URL.
							String imageSource = Url.resolveRelative(this.baseUrl, src);
							this.layoutBuilder.addImageInputElement(this.formId, nameBytes, idBytes, AppBootstrap.encodeString(imageSource), AppBootstrap.encodeString(altText), width, height, false);
							if (imageSource != null && imageSource.length() != 0) {
								requestResource(imageSource, 1);
							}
						} else {
							// Any unrecognised type becomes a plain text field.
							this.layoutBuilder.addTextElement(nameBytes, valueBytes, idBytes, 1, -1, maxLength, 0, this.formId, disabled);
						}
					}
				} else {
					byte[] buttonFlags = new byte[] { (byte) (disabled ? 2 : 0) };
					int buttonType;
					// reset maps to button kind 5, submit and button to 4.
					if ("reset".equals(type)) {
						buttonType = 5;
					} else {
						buttonType = 4;
					}

					int fontColor = -1;
					int boxColor = -1;
					if (AppBootstrap.hasText(cls)) {
						String selector = new StringBuffer().append(".").append(cls).toString();
						fontColor = StyleParser.lookupInt(selector, this.styleRules, 1);
						boxColor = StyleParser.lookupInt(selector, this.styleRules, 2);
					}

					// When an id is present, its lookups replace both class results, even when
					// they return -1.
					if (AppBootstrap.hasText(id)) {
						String selector = new StringBuffer().append("#").append(id).toString();
						fontColor = StyleParser.lookupInt(selector, this.styleRules, 1);
						boxColor = StyleParser.lookupInt(selector, this.styleRules, 2);
					}

					this.layoutBuilder.addButtonElementFull(nameBytes, valueBytes, (byte[]) null, this.formId, buttonType, buttonFlags, idBytes, fontColor, boxColor);
				}
			} else {
				int inputKind;
				if (isCheckbox) {
					// Checkbox is kind 2 and radio kind 3.
					inputKind = 2;
				} else {
					inputKind = 3;
				}

				this.layoutBuilder.addFormElement(nameBytes, valueBytes, this.formId, selected, inputKind, idBytes, false, disabled);
			}
		}
	}

	/**
	 * Writes a multipart body in two passes: the first counts file parts for upload progress, the
	 * second writes the parts. Both stop early when the cursor can no longer continue.
	 * IOExceptions end the writing quietly, and the closing boundary is skipped when one occurs.
	 */
	public static final byte[] writeMultipart(String[] paramNames, String[] paramValues, String charset, OutputStream outputStream, TileMap page, Cursor2 cursor) {
		try {
			int fileCount = 0;
			int fileIndex = 0;
			int i;
			String paramName;
			String paramValue;
			for (i = 0; i < paramNames.length && cursor.canContinue(); ++i) {
				paramName = paramNames[i];
				paramValue = paramValues[i];
				// A value counts as a file when it is a path starting with '/' and not ending with
				// '/', or starts with the photo prefix, and a file input on the page chose it.
				if (!AppBootstrap.isEmpty(paramName) && paramValue != null && (paramValue.startsWith("/") && !paramValue.endsWith("/") || paramValue.startsWith("photo://UC_Photo_")) && isChosenFile(page, paramValue)) {
					++fileCount;
				}
			}

			for (i = 0; i < paramNames.length && cursor.canContinue(); ++i) {
				paramName = paramNames[i];
				paramValue = paramValues[i];
				if (!AppBootstrap.isEmpty(paramName)) {
					if (paramValue == null) {
						paramValue = "";
					}

					// Parameters with an empty name, and the clientAction parameter, are left out
					// of the body.
					if (!"clientAction".equals(paramName)) {
						// 本地文件路径或相册照片按文件上传
						if (paramValue != null && (paramValue.startsWith("/") && !paramValue.endsWith("/") || paramValue.startsWith("photo://UC_Photo_")) && isChosenFile(page, paramValue)) {
							String filePath = paramValue;
							OutputStream targetStream = outputStream;
							int progressIndex = fileIndex++;
							if (!AppBootstrap.isEmpty(filePath)) {
								boolean isPhoto = filePath.startsWith("photo://UC_Photo_");
								StringBuffer buffer = new StringBuffer();
								String boundary = "----------izQ290kHh6g3Yn2IeyJCoc";
								buffer.append("--").append(boundary).append("\r\n");
								buffer.append("Content-Disposition: form-data; name=\"").append(paramName).append("\";");
								String fileName;
								if (isPhoto) {
									fileName = filePath.substring(8);
								} else {
									fileName = filePath.substring(filePath.lastIndexOf(47) + 1, filePath.length());
								}

								buffer.append(" filename=\"").append(fileName).append("\"").append("\r\n");
								// Content-Type comes from the extension, ignoring case; unknown
								// extensions get application/octet-stream.
								if (!filePath.toLowerCase().endsWith(".jpg") && !filePath.toLowerCase().endsWith(".jpeg")) {
									if (filePath.toLowerCase().endsWith(".png")) {
										buffer.append("Content-Type: image/png").append("\r\n");
									} else if (filePath.toLowerCase().endsWith(".gif")) {
										buffer.append("Content-Type: image/gif").append("\r\n");
									} else if (filePath.toLowerCase().endsWith(".bmp")) {
										buffer.append("Content-Type: image/bmp").append("\r\n");
									} else {
										buffer.append("Content-Type: application/octet-stream").append("\r\n");
									}
								} else {
									buffer.append("Content-Type: image/jpeg").append("\r\n");
								}

								buffer.append("\r\n");
								// The part header is encoded with the form charset, the file is
								// streamed by ResourceUploader with its index and the file count,
								// and a CRLF ends the part.
								targetStream.write(AppBootstrap.encode(buffer.toString(), charset));
								ResourceUploader.upload(filePath, targetStream, cursor, page, progressIndex, fileCount, isPhoto);
								targetStream.write("\r\n".getBytes());
							}
						} else {
							ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
							StringBuffer buffer = new StringBuffer();
							String boundary = "----------izQ290kHh6g3Yn2IeyJCoc";
							buffer.append("--").append(boundary).append("\r\n");
							buffer.append("Content-Disposition: form-data; name=\"").append(paramName).append("\"");
							buffer.append("\r\n\r\n");
							// The header of a plain field uses the platform default encoding and
							// only the value uses the form charset. The part is built in memory
							// and written in one call.
							byteBuffer.write(buffer.toString().getBytes());
							byteBuffer.write(AppBootstrap.encode(paramValue, charset));
							byteBuffer.write("\r\n".getBytes());
							outputStream.write(byteBuffer.toByteArray());
						}
					}
				}
			}

			OutputStream endStream = outputStream;
			// The closing boundary is written after the loop even when the cursor stopped it
			// early.
			endStream.write("--".getBytes());
			String endBoundary = "----------izQ290kHh6g3Yn2IeyJCoc";
			endStream.write(endBoundary.getBytes());
			endStream.write("--\r\n".getBytes());
		} catch (IOException ignored) {
		}

		return new byte[0];
	}

	// Whether path is the file or photo chosen in one of page's file inputs (kinds 6, 61, 62), whose title holds it.
	private static boolean isChosenFile(TileMap page, String path) {
		for (int i = 0; i < page.records.size(); i++) {
			Record r = (Record) page.records.elementAt(i);
			if (r.type == 12 && (r.subtype == 6 || r.subtype == 61 || r.subtype == 62) && path.equals(r.title)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Cascade order, first to set a property wins: inline style, tag#id, #id, tag.class, .class,
	 * contextual rules for the id, each class and the tag, then the plain tag. State is saved
	 * first, levels pushed, children parsed, and everything restored afterwards.
	 */
	private void handleBlock(String tag) {
		String[] classes = null;
		String inlineStyle = null;
		String elementId = null;
		int previousAlign = textAlign;

		int attrCount = lexer.attrCount();
		for (int i = 0; i < attrCount; i++) {
			String attrName = lexer.attrName(i);
			String attrValue = lexer.attrValue(i);
			if ("style".equals(attrName)) {
				inlineStyle = attrValue;
			} else if ("class".equals(attrName)) {
				String classValue = attrValue;
				if (AppBootstrap.hasText(attrValue)) {
					if (classValue.indexOf(32) == -1) {
						classes = new String[] { classValue };
					} else {
						classes = AppBootstrap.split(classValue, " ");
					}
				}
			} else if ("id".equals(attrName)) {
				elementId = attrValue;
			} else if ("align".equals(attrName) && "center".equals(attrValue)) {
				// align="center" sets textAlign before the flags are cleared, so it applies even
				// inside tables, where CSS centring is blocked.
				textAlign = 1;
			}
		}

		borderFlags = 0;
		propertyFlags = 0;
		int previousColor = textColor;
		int previousFontSize = fontSize;
		int previousBackground = backgroundColor;

		blockBorders[0][0] = -1;
		blockBorders[0][1] = -1;
		blockBorders[0][2] = -1;
		blockBorders[1][0] = -1;
		blockBorders[1][1] = -1;
		blockBorders[1][2] = -1;

		int fontStyle = Font.STYLE_PLAIN;
		// Headings set size and bold before CSS; a font-size rule can still replace the size
		// because its flag is not yet set.
		if ("h1".equals(tag) || "h2".equals(tag)) {
			fontSize = Font.SIZE_LARGE;
			fontStyle = Font.STYLE_BOLD;
		} else if ("h3".equals(tag) || "h4".equals(tag)) {
			fontSize = Font.SIZE_MEDIUM;
			fontStyle = Font.STYLE_BOLD;
		} else if ("h5".equals(tag) || "h6".equals(tag)) {
			fontSize = Font.SIZE_SMALL;
			fontStyle = Font.STYLE_BOLD;
		}

		if (inTable) {
			propertyFlags |= 0x4;
		}

		borderColor = -1;
		borderStyle = null;

		if (inlineStyle != null) {
			StyleParser styleParser = new StyleParser();
			try {
				Hashtable inlineStyles = styleParser.parseInline(inlineStyle);
				applyTextStyle(inlineStyles);
				this.applyBoxStyle(inlineStyles);
			} catch (Exception ignored) {
			}
		}

		if (elementId != null) {
			if (!AppBootstrap.hasFlag(propertyFlags, 1)) {
				applySelectorRule(tag + "#" + elementId);
			}

			if (!AppBootstrap.hasFlag(borderFlags, 1)) {
				applySelectorBoxRule(tag + "#" + elementId);
			}
		}

		if (elementId != null) {
			if (!AppBootstrap.hasFlag(propertyFlags, 1)) {
				applyIdRule(elementId);
			}

			if (!AppBootstrap.hasFlag(borderFlags, 1)) {
				applySelectorBoxRule("#" + elementId);
			}
		}

		if (classes != null) {
			for (int i = 0; i < classes.length; i++) {
				if (!AppBootstrap.hasFlag(propertyFlags, 1)) {
					applySelectorRule(tag + "." + classes[i]);
				}

				if (!AppBootstrap.hasFlag(borderFlags, 1)) {
					applySelectorBoxRule(tag + "." + classes[i]);
				}
			}
		}

		if (classes != null) {
			for (int i = 0; i < classes.length; i++) {
				if (!AppBootstrap.hasFlag(propertyFlags, 1)) {
					applyClassRule(classes[i]);
				}

				if (!AppBootstrap.hasFlag(borderFlags, 1)) {
					applySelectorBoxRule("." + classes[i]);
				}
			}
		}

		if (elementId != null && (!AppBootstrap.hasFlag(propertyFlags, 1) || !AppBootstrap.hasFlag(borderFlags, 1))) {
			Vector idStyles = StyleParser.resolveStyles("#" + elementId, idStack, classStack, tagStack, styleRules);
			applyStyles(idStyles, true);
		}

		if (classes != null && (!AppBootstrap.hasFlag(propertyFlags, 1) || !AppBootstrap.hasFlag(borderFlags, 1))) {
			for (int i = 0; i < classes.length; i++) {
				Vector classStyles = StyleParser.resolveStyles("." + classes[i], idStack, classStack, tagStack, styleRules);
				applyStyles(classStyles, true);
			}
		}

		if (!AppBootstrap.hasFlag(propertyFlags, 1) || !AppBootstrap.hasFlag(borderFlags, 1)) {
			Vector tagStyles = StyleParser.resolveStyles(tag, idStack, classStack, tagStack, styleRules);
			applyStyles(tagStyles, true);
		}

		if (!AppBootstrap.hasFlag(propertyFlags, 1)) {
			applySelectorRule(tag);
		}

		if (!AppBootstrap.hasFlag(borderFlags, 1)) {
			this.applySelectorBoxRule(tag);
		}

		this.pushSelectors(tag, elementId, classes);
		// A popup is a div outside tables and other popups whose border style is "ucpop" and that
		// has both a background and a border colour. Its children go into a block record, and
		// nested blocks push no style levels.
		boolean popupMode = !inTable && !inPopup && "div".equals(tag) && AppBootstrap.hasText(borderStyle) && borderStyle.equals("ucpop")
				&& backgroundColor != -1 && borderColor != -1;
		int popupId = 0;
		// Copied before the children are parsed, because nested blocks reset the shared
		// blockBorders array.
		int[] bottomBorder = new int[] { blockBorders[1][0], blockBorders[1][1], blockBorders[1][2] };

		if (popupMode) {
			inPopup = true;
			layoutBuilder.breakLine(true, false);
			popupId = layoutBuilder.addBlockRecord(borderColor, backgroundColor);
			layoutBuilder.beginBlock();
		} else if (!inPopup) {
			if (blockBorders[0][0] != -1 && blockBorders[0][1] != -1) {
				layoutBuilder.addSpacer(blockBorders[0][0], blockBorders[0][1], blockBorders[0][2]);
			}

			if (fontSize != -1) {
				layoutBuilder.pushLevelPair(fontStyle, fontSize);
			}

			if (textColor != -1) {
				layoutBuilder.setTextColor(textColor);
			}

			if (backgroundColor != -1) {
				// A background of 0 is passed on as 1; -1 uses the builder's default colour, so
				// exactly one tag is pushed either way for popTag to balance.
				int bgColor = backgroundColor == 0 ? backgroundColor + 1 : backgroundColor;
				layoutBuilder.pushTag(bgColor, true);
			} else {
				layoutBuilder.pushTag(layoutBuilder.defaultColor, true);
			}
		}

		this.parseChildren();
		if (popupMode) {
			layoutBuilder.finishBlock(popupId, true);
			inPopup = false;
		} else if (!inPopup) {
			if (previousColor != -1) {
				layoutBuilder.setTextColor(previousColor);
			}

			if (previousFontSize != -1) {
				layoutBuilder.popLevel();
			}

			layoutBuilder.popTag(true);
			if (bottomBorder[0] != -1 && bottomBorder[1] != -1) {
				layoutBuilder.addSpacer(bottomBorder[0], bottomBorder[1], bottomBorder[2]);
			}
		}

		// These fields are restored even in popup mode, so siblings start from the parent's
		// values.
		textColor = previousColor;
		fontSize = previousFontSize;
		textAlign = previousAlign;
		backgroundColor = previousBackground;
		popSelectors();
	}

	/**
	 * Each matched rule table applies text properties; box properties are applied only for blocks.
	 */
	private void applyStyles(Vector vector, boolean isBlock) {
		if (vector != null && vector.size() > 0) {
			int size = vector.size();
			for (int i = 0; i < size; i++) {
				Hashtable style = (Hashtable) vector.elementAt(i);
				applyTextStyle(style);
				if (isBlock) {
					applyBoxStyle(style);
				}
			}
		}

	}

	/**
	 * Sets tag defaults (del strike flag, big and small size, b and strong bold), applies inline
	 * style and selector rules for text properties only, then pushes a weight/size level around
	 * the children and restores all saved fields.
	 */
	private void handleInline(String tag) {
		String id = null;
		String[] classes = null;
		String inlineStyle = null;

		int attrCount = lexer.attrCount();
		for (int i = 0; i < attrCount; i++) {
			String attrName = lexer.attrName(i);
			String attrValue = lexer.attrValue(i);
			if ("style".equals(attrName)) {
				inlineStyle = attrValue;
			} else if ("class".equals(attrName)) {
				String classValue = attrValue;
				if (AppBootstrap.hasText(attrValue)) {
					if (classValue.indexOf(32) == -1) {
						classes = new String[] { classValue };
					} else {
						classes = AppBootstrap.split(classValue, " ");
					}
				}
			} else if ("id".equals(attrName)) {
				id = attrValue;
			}
		}

		int previousAlign = textAlign;
		int previousColor = textColor;
		int previousFontSize = fontSize;
		int previousFontWeight = fontWeight;
		int previousDeleteFlags = deleteFlags;
		propertyFlags = 0;

		if ("del".equals(tag)) {
			deleteFlags |= 1;
		} else if ("big".equals(tag)) {
			fontSize = Font.SIZE_LARGE;
		} else if ("small".equals(tag)) {
			fontSize = Font.SIZE_SMALL;
		} else if ("b".equals(tag) || "strong".equals(tag)) {
			fontWeight = Font.STYLE_BOLD;
		}

		if (inTable) {
			propertyFlags |= 0x4;
		}

		// Inline style is parsed only if it mentions color, font-size or text-align, which are the
		// only properties used here.
		if (inlineStyle != null && (inlineStyle.indexOf("color") != -1 || inlineStyle.indexOf("font-size") != -1 || inlineStyle.indexOf("text-align") != -1)) {

			StyleParser styleParser = new StyleParser();
			try {
				Hashtable inlineParts = styleParser.parseInline(inlineStyle);
				applyTextStyle(inlineParts);
			} catch (Exception parseError) {
			}
		}

		if (id != null && !AppBootstrap.hasFlag(propertyFlags, 1)) {
			applySelectorRule(tag + "#" + id);
		}

		if (id != null && !AppBootstrap.hasFlag(propertyFlags, 1)) {
			applyIdRule(id);
		}

		if (classes != null) {
			for (int i = 0; i < classes.length; i++) {
				if (!AppBootstrap.hasFlag(propertyFlags, 1)) {
					applySelectorRule(tag + "." + classes[i]);
				}
			}
		}

		if (classes != null && !AppBootstrap.hasFlag(propertyFlags, 1)) {
			for (int i = 0; i < classes.length; i++) {
				applyClassRule(classes[i]);
			}
		}

		if (!AppBootstrap.hasFlag(propertyFlags, 1)) {
			if (id != null) {
				Vector idStyles = StyleParser.resolveStyles("#" + id, idStack, classStack, tagStack, styleRules);
				applyStyles(idStyles, false);
			}

			if (classes != null && !AppBootstrap.hasFlag(propertyFlags, 1)) {
				for (int i = 0; i < classes.length; i++) {
					Vector classesStyles = StyleParser.resolveStyles("." + classes[i], idStack, classStack, tagStack, styleRules);
					applyStyles(classesStyles, false);
				}
			}

			if (!AppBootstrap.hasFlag(propertyFlags, 1)) {
				Vector tagStyles = StyleParser.resolveStyles(tag, idStack, classStack, tagStack, styleRules);
				applyStyles(tagStyles, false);
			}
		}

		if (!AppBootstrap.hasFlag(propertyFlags, 1)) {
			applySelectorRule(tag);
		}

		if ("a".equals(tag) && !AppBootstrap.hasFlag(propertyFlags, 1)) {
			// Anchors also consult a:link, but only after every other rule, so it fills just the
			// properties still unset.
			applySelectorRule("a:link");
		}

		this.pushSelectors(tag, id, classes);
		layoutBuilder.pushLevelPair(fontWeight, fontSize);
		if (textColor != -1) {
			layoutBuilder.setTextColor(textColor);
		}

		parseChildren();
		// Link text is flushed at the end of every inline element inside a link, but only the link
		// itself clears pendingElement. In a link wrapping bold text x, the bold handler flushes x
		// into the link and the link's own handler then closes it.
		if (pendingElement != -1) {
			flushPendingText();
			if ("a".equals(tag)) {
				pendingElement = -1;
			}
		}

		textAlign = previousAlign;
		textColor = previousColor;
		fontSize = previousFontSize;
		fontWeight = previousFontWeight;
		deleteFlags = previousDeleteFlags;
		if (previousColor != -1) {
			layoutBuilder.setTextColor(previousColor);
		}

		layoutBuilder.popLevel();
		popSelectors();
	}

	/**
	 * Merges rules into the shared table, so later sheets add to earlier ones. A parse exception
	 * keeps whatever rules were stored before it.
	 */
	public final void parseStyleSheet(String css) {
		if (this.styleRules == null) {
			this.styleRules = new Hashtable(60);
		}

		StyleParser parser = new StyleParser();
		parser.styles = this.styleRules;

		try {
			parser.parseSheet(css);
		} catch (Exception ignored) {
		}

	}

	/**
	 * Each stack is popped only when not empty, matching the single entry pushSelectors adds per
	 * element.
	 */
	private void popSelectors() {
		if (!this.tagStack.empty()) {
			this.tagStack.pop();
		}

		if (!this.classStack.empty()) {
			this.classStack.pop();
		}

		if (!this.idStack.empty()) {
			this.idStack.pop();
		}

	}

	/**
	 * Pushes exactly one entry onto each stack, null when absent, so the three stacks stay the
	 * same depth. Tag div, id main and classes a b push {"div"}, {"#main"} and {".a", ".b"}.
	 */
	private void pushSelectors(String tag, String id, String[] classes) {
		StringBuffer selectorBuffer = new StringBuffer();
		String selector;
		if (AppBootstrap.isEmpty(tag)) {
			this.tagStack.push(null);
		} else {
			selectorBuffer.append(tag);
			selector = selectorBuffer.toString();
			String[] tagSelectorArray = new String[] { selector };
			selectorBuffer.setLength(0);
			this.tagStack.push(tagSelectorArray);
		}

		if (AppBootstrap.isEmpty(id)) {
			this.idStack.push(null);
		} else {
			selectorBuffer.append('#');
			selectorBuffer.append(id);
			selector = selectorBuffer.toString();
			String[] idSelectorArray = new String[] { selector };
			selectorBuffer.setLength(0);
			this.idStack.push(idSelectorArray);
		}

		if (classes == null) {
			this.classStack.push(null);
		} else {
			String[] classSelectors = new String[classes.length];

			for (int i = 0; i < classes.length; ++i) {
				selectorBuffer.append('.');
				selectorBuffer.append(classes[i]);
				classSelectors[i] = selectorBuffer.toString();
				selectorBuffer.setLength(0);
			}

			this.classStack.push(classSelectors);
		}

		selectorBuffer.setLength(0);
	}

	private void applyClassRule(String cls) {
		this.applySelectorRule("." + cls);
	}

	private void applyIdRule(String id) {
		this.applySelectorRule("#" + id);
	}

	/**
	 * Looks up rule slots 1 (colour), 4 (alignment) and 5 (font size) for the selector and fills
	 * only the properties not yet decided. Only "center" is recognised for alignment.
	 */
	private void applySelectorRule(String selector) {
		if (selector == null) {
			return;
		}

		if (!AppBootstrap.hasFlag(propertyFlags, 2)) {
			int ruleColor = StyleParser.lookupInt(selector, this.styleRules, 1);
			if (ruleColor != -1) {
				this.textColor = ruleColor;
				this.propertyFlags |= 0x2;
			}
		}

		if (!AppBootstrap.hasFlag(propertyFlags, 4)) {
			String ruleAlign = (String) StyleParser.lookupValue(selector, this.styleRules, 4);
			if ("center".equals(ruleAlign)) {
				this.textAlign = 1;
				this.propertyFlags |= 0x4;
			}
		}

		if (!AppBootstrap.hasFlag(propertyFlags, 8)) {
			int ruleFontSize = StyleParser.lookupInt(selector, this.styleRules, 5);
			if (ruleFontSize != -1) {
				this.fontSize = ruleFontSize;
				this.propertyFlags |= 0x8;
			}
		}

		// 颜色、对齐、字号均已确定
		if ((this.propertyFlags & 14) == 14) {
			this.propertyFlags |= 0x1;
		}

	}

	/**
	 * Same as applySelectorRule, but reads an already parsed property table: color, text-align and
	 * font-size.
	 */
	private void applyTextStyle(Hashtable style) {
		if (style == null) {
			return;
		}

		if (!AppBootstrap.hasFlag(propertyFlags, 2)) {
			int inlineColor = StyleParser.parseColorValue(style.get("color"));
			if (inlineColor != -1) {
				textColor = inlineColor;
				propertyFlags |= 0x2;
			}
		}

		if (!AppBootstrap.hasFlag(propertyFlags, 4)) {
			String inlineAlign = StyleParser.asString(style.get("text-align"));
			if ("center".equals(inlineAlign)) {
				textAlign = 1;
				propertyFlags |= 0x4;
			}
		}

		if (!AppBootstrap.hasFlag(propertyFlags, 8)) {
			int inlineFontSize = StyleParser.parseFontSize(style.get("font-size"));
			if (inlineFontSize != -1) {
				fontSize = inlineFontSize;
				propertyFlags |= 0x8;
			}
		}

		if ((propertyFlags & 14) == 14) {
			propertyFlags |= 0x1;
		}

	}

	/**
	 * Both background-color and background are read inside the same check, so when a rule has
	 * both, background wins. Border cells take flags 4, 8, 16, 32, 64 and 128 in row order.
	 */
	private void applyBoxStyle(Hashtable style) {
		if (style == null) {
			return;
		}

		if (!AppBootstrap.hasFlag(borderFlags, 2)) {
			Object value = style.get("background-color");
			int color = StyleParser.parseColorValue(value);
			if (color != -1) {
				backgroundColor = color;
				borderFlags |= 2;
			}

			value = style.get("background");
			color = StyleParser.parseColorValue(value);
			if (color != -1) {
				backgroundColor = color;
				borderFlags |= 2;
			}
		}

		int[][] borders = StyleParser.parseBorders(style);
		if (borders != null) {
			int flag = 4;

			for (int row = 0; row < borders.length; ++row) {
				for (int col = 0; col < borders[row].length; ++col) {
					if (!AppBootstrap.hasFlag(borderFlags, flag) && borders[row][col] != -1) {
						blockBorders[row][col] = borders[row][col];
						borderFlags |= flag;
					}

					flag <<= 1;
				}
			}
		}

		if ((borderFlags & 254) == 254) {
			borderFlags |= 1;
		}

		// Border colour and border style are taken from the first rule that supplies them,
		// regardless of the flag bits.
		if (borderColor == -1) {
			Object borderValue = style.get("border-color");
			int parsedBorderColor = StyleParser.parseColorValue(borderValue);
			if (parsedBorderColor != -1) {
				borderColor = parsedBorderColor;
			}
		}

		if (AppBootstrap.isEmpty(borderStyle)) {
			Object styleValue = style.get("uc-border-style");
			String parsedStyle = StyleParser.asString(styleValue);
			if (AppBootstrap.hasText(parsedStyle)) {
				borderStyle = parsedStyle;
			}
		}

	}

	/**
	 * The rule-table version of applyBoxStyle: slot 2 holds the background, slot 3 the border
	 * grid, and the border colour and style are looked up by property name.
	 */
	private void applySelectorBoxRule(String selector) {
		if (!AppBootstrap.hasFlag(borderFlags, 2)) {
			int color = StyleParser.lookupInt(selector, styleRules, 2);
			if (color != -1) {
				backgroundColor = color;
				borderFlags |= 2;
			}
		}

		int[][] borders = (int[][]) StyleParser.lookupValue(selector, styleRules, 3);
		if (borders != null) {
			int flag = 4;

			for (int row = 0; row < borders.length; ++row) {
				for (int col = 0; col < borders[row].length; ++col) {
					if (borders[row][col] != -1) {
						if (!AppBootstrap.hasFlag(borderFlags, flag)) {
							blockBorders[row][col] = borders[row][col];
							borderFlags |= flag;
						}
					}

					flag <<= 1;
				}
			}
		}

		if ((borderFlags & 254) == 254) {
			borderFlags |= 1;
		}

		if (borderColor == -1) {
			Object borderValue = StyleParser.lookupProperty(selector, "border-color", styleRules);
			int parsedBorderColor = StyleParser.parseColorValue(borderValue);
			if (parsedBorderColor != -1) {
				borderColor = parsedBorderColor;
			}
		}

		if (AppBootstrap.isEmpty(borderStyle)) {
			Object styleValue = StyleParser.lookupProperty(selector, "uc-border-style", styleRules);
			String parsedStyle = StyleParser.asString(styleValue);
			if (AppBootstrap.hasText(parsedStyle)) {
				borderStyle = parsedStyle;
			}
		}

	}

	/**
	 * The resolved src of an embed is added as named text; an embed without src adds nothing.
	 */
	private void handleEmbed() {
		String embedSource = "";

		int attrCount = this.lexer.attrCount();

		for (int i = 0; i < attrCount; i++) {
			String attrName = this.lexer.attrName(i);
			if ("src".equals(attrName)) {
				embedSource = Url.resolveRelative(this.baseUrl, this.lexer.attrValue(i));
			}
		}

		if (AppBootstrap.hasText(embedSource)) {
			this.layoutBuilder.addNamedText(embedSource);
		}

	}

	private void handleAdComment(String comment) {
		// The count goes up whenever the prefix matches and ads are enabled, even if the comment
		// is then rejected. Because the increment comes after the test, a limit of 2 admits the
		// first two.
		if (comment.startsWith("UCAD[") && AppBootstrap.hasText(Board.adEnabled) && adCount++ < Board.adLimit) {
			if (comment.length() < 7) {
				return;
			}

			boolean isValidAd = false;
			// The 5-character prefix and the last character are dropped, and the rest is split on
			// ';' into key=value pairs with keys compared in lower case. A pair without '='
			// throws, which leaves the comment rejected.
			String trimmedContent = comment.substring(5, comment.length() - 1).trim();
			String version = null;
			String adId = null;
			try {
				String[] pairs = AppBootstrap.split(trimmedContent, ";");
				for (int i = 0; i < pairs.length; i++) {
					String key = pairs[i].substring(0, pairs[i].indexOf('='));
					if ("v".equals(key.toLowerCase())) {
						version = pairs[i].substring(pairs[i].indexOf('=') + 1, pairs[i].length());
					}

					if ("ad".equals(key.toLowerCase())) {
						adId = pairs[i].substring(pairs[i].indexOf('=') + 1, pairs[i].length());
					}
				}

				isValidAd = "1".equals(version);
			} catch (Exception ignored) {
			}

			// Only version "1" is accepted. For pairs v=1 and ad=42 the key becomes "1;42", and
			// parsing blocks until this object is notified, as for stylesheets.
			if (isValidAd) {
				String adKey = version + ";" + adId;
				try {
					synchronized (this) {
						this.requestResource(adKey, 3);
						this.wait();
					}
				} catch (Exception ignored) {
				}

			}
		}

	}

	// resourceType: 1 图片，2 外部样式表，3 广告
	private void requestResource(String resourceUrl, int resourceType) {
		// Empty URLs are ignored, and image requests do nothing while images are off.
		if (AppBootstrap.isEmpty(resourceUrl)) {
			return;
		}

		if (resourceType == 1 && ImageSettings.imageMode == 0) {
			return;
		}

		if (this.fetcher == null) {
			this.fetcher = new Cursor2(this.page, this.layoutBuilder);
			this.fetcher.start();
		}

		boolean cssRequest = resourceType == 2;
		boolean adRequest = resourceType == 3;
		// Stylesheet and ad requests register this parser as the fetcher's callback if none is set
		// yet.
		if ((cssRequest | adRequest) && this.fetcher.callback == null) {
			this.fetcher.callback = this;
		}

		String cacheKey = resourceUrl;
		switch (resourceType) {
		case 1:
			// Image requests point loader.pageHandler at the fetcher, so they need a loader.
			this.loader.pageHandler = this.fetcher;
			break;

		case 2:
			cacheKey = new StringBuffer().append("ext:css:").append(resourceUrl).toString();
			break;

		case 3:
			cacheKey = new StringBuffer().append("ucad://").append(resourceUrl).toString();
			break;

		default:
			break;
		}

		// Stylesheet and ad requests pass true as the second argument and images false; stylesheet
		// and ad keys carry a type prefix.
		this.fetcher.request(cacheKey, cssRequest || adRequest);
	}

	private void handleDel() {
		// The del flag set by the inline handler is saved and restored around the deleted text.
		this.handleInline("del");
	}
}
