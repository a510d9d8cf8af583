/*
 * Page script of the e-book reader (EpubContent copies it next to every chapter).
 *
 * The chapter is laid out in CSS columns one view wide, so page n starts at x = n * width.
 * Every answer goes back to Java through the HTMLOUT bridge:
 *   getContentWidth(width)          total width of the chapter (pages = width / view width)
 *   getSearchResult(points, width)  x of each hit, joined with ';', and the chapter width
 *   setCurrentPage(page)            page that holds an anchor
 *   showView()                      the page is in place and may be shown
 */

/* Width of the whole chapter, all columns included. */
function contentWidth() {
    var width = document.documentElement.scrollWidth;
    if (document.body && document.body.scrollWidth > width) {
        width = document.body.scrollWidth;
    }
    return width;
}

/* Page (column) that holds the horizontal position x. */
function pageOf(x) {
    var width = window.innerWidth;
    return (width > 0) ? Math.floor(x / width) : 0;
}

/* Horizontal position of an element from the start of the chapter. */
function leftOf(element) {
    return Math.round(element.getBoundingClientRect().left + window.pageXOffset);
}

/* Tells Java the chapter's width, from which it counts the pages. */
function getPageWidth() {
    HTMLOUT.getContentWidth(String(contentWidth()));
}

/* Shows the page that starts at x. */
function pageScroll(x) {
    window.scrollTo(x, 0);
    HTMLOUT.showView();
}

/* Shows the page that holds the element with the given id (or name). */
function goToAnchor(id) {
    var element = document.getElementById(id);
    if (!element) {
        var named = document.getElementsByName(id);
        element = (named.length > 0) ? named[0] : null;
    }
    if (element) {
        var page = pageOf(leftOf(element));
        HTMLOUT.setCurrentPage(String(page));
        window.scrollTo(page * window.innerWidth, 0);
    }
    HTMLOUT.showView();
}

/* Wraps every occurrence of text (any letter case) in a highlight span; returns the spans. */
function highlight(text) {
    var spans = [];
    if (!text || !document.body) {
        return spans;
    }
    var wanted = text.toLowerCase();
    var nodes = [];
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
    while (walker.nextNode()) {
        nodes.push(walker.currentNode);
    }
    for (var i = 0; i < nodes.length; i++) {
        var node = nodes[i];
        var parent = node.parentNode;
        if (!parent || parent.nodeName == 'SCRIPT' || parent.nodeName == 'STYLE') {
            continue;
        }
        var value = node.nodeValue;
        var index = value.toLowerCase().indexOf(wanted);
        if (index < 0) {
            continue;
        }
        var fragment = document.createDocumentFragment();
        var start = 0;
        while (index >= 0) {
            fragment.appendChild(document.createTextNode(value.substring(start, index)));
            var span = document.createElement('span');
            span.className = 'highlight';
            span.appendChild(document.createTextNode(value.substr(index, wanted.length)));
            fragment.appendChild(span);
            spans.push(span);
            start = index + wanted.length;
            index = value.toLowerCase().indexOf(wanted, start);
        }
        fragment.appendChild(document.createTextNode(value.substring(start)));
        parent.replaceChild(fragment, node);
    }
    return spans;
}

/* Removes every highlight span, putting its text back. */
function removeHighlight() {
    var spans = document.querySelectorAll('span.highlight');
    for (var i = 0; i < spans.length; i++) {
        var span = spans[i];
        span.parentNode.replaceChild(document.createTextNode(span.textContent), span);
    }
    if (document.body) {
        document.body.normalize();
    }
}

/* Finds text in the chapter, leaves it highlighted, and answers with the x of every hit. */
function search(text) {
    removeHighlight();
    var spans = highlight(text);
    var points = [];
    for (var i = 0; i < spans.length; i++) {
        points.push(leftOf(spans[i]));
    }
    HTMLOUT.getSearchResult(points.join(';'), String(contentWidth()));
}

/* Highlights text and shows the page that starts at x. */
function highlightAndScroll(text, x) {
    removeHighlight();
    highlight(text);
    window.scrollTo(x, 0);
    HTMLOUT.showView();
}
