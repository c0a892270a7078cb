// As pointJs, for the double-finger grab: an image URL found by the app's hit test (imageUrl,
// declared by the app) wins over the element at the point.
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
        if (imageUrl || (el.tagName === 'IMG' && el.src)) {
            return 'img:' + (imageUrl || el.src) + '_' + rect;
        }
        var text = (el.innerText || el.textContent || '').trim();
        return text ? rect + '_' + text + '_false' : 'not_found';
    } catch (e) {
        return 'null_exception_' + e.message;
    }
})();
