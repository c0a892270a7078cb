// Content at the pressed point. The "prefix-press-point" prefix declares pointX, pointY (point
// inside the web view, device pixels); the app adds density. Returns "img:<src>_<rect>" for an
// image, "<rect>_<text>_false" for text, "not_found", or "null_exception_<message>"; rect is
// JSON {left,top,right,bottom} in device pixels.
(function () {
    try {
        var ratio = density || 1;
        var el = document.elementFromPoint(pointX / ratio, pointY / ratio);
        if (!el) {
            return 'not_found';
        }
        var r = el.getBoundingClientRect();
        var rect = JSON.stringify({left: Math.round(r.left * ratio), top: Math.round(r.top * ratio),
            right: Math.round(r.right * ratio), bottom: Math.round(r.bottom * ratio)});
        if (el.tagName === 'IMG' && el.src) {
            return 'img:' + el.src + '_' + rect;
        }
        var text = (el.innerText || el.textContent || '').trim();
        return text ? rect + '_' + text + '_false' : 'not_found';
    } catch (e) {
        return 'null_exception_' + e.message;
    }
})();
