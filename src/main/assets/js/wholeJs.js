// Text of the whole page, or null when it has none.
(function () {
    var text = document.body ? document.body.innerText.trim() : '';
    return text || null;
})();
