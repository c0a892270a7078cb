// Page title. When the "offsetParam" prefix declares offsetParam, the page's vertical scroll
// offset in device pixels instead.
(function () {
    if (typeof offsetParam !== 'undefined') {
        return window.scrollY * (window.devicePixelRatio || 1);
    }
    return document.title;
})();
