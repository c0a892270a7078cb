// Page text to read aloud: headings, paragraphs and list items, one per line, leaving out the
// texts listed in extras (declared by the app). Null when there is none.
(function () {
    var skip = Array.isArray(extras) ? extras : [];
    var blocks = document.querySelectorAll('h1,h2,h3,h4,h5,h6,p,li');
    var out = [];
    for (var i = 0; i < blocks.length; i++) {
        var t = (blocks[i].innerText || '').trim();
        if (t && skip.indexOf(t) < 0) {
            out.push(t);
        }
    }
    return out.join('\n') || null;
})();
