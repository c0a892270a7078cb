// Voice-input actions on the page's focused input. The app declares jv_* (points in device
// pixels), offsetX, offsetY and density. Returns "<jv_action>_<content>"; rects are JSON
// {left,top,right,bottom} in device pixels.
(function () {
    var ratio = density || 1;
    var el = document.activeElement;
    function rect(e) {
        var r = e.getBoundingClientRect();
        return JSON.stringify({left: Math.round(r.left * ratio + offsetX), top: Math.round(r.top * ratio + offsetY),
            right: Math.round(r.right * ratio + offsetX), bottom: Math.round(r.bottom * ratio + offsetY)});
    }
    function cssX(x) { return (x - offsetX) / ratio; }
    function cssY(y) { return (y - offsetY) / ratio; }
    var content = '';
    try {
        switch (jv_action) {
            case -1: // getTextCursorLocation
            case 0: // getTextVisibleBounds
                content = el ? rect(el) : '';
                break;
            case 1: // setCursorVisible
                if (el) { el.style.caretColor = jv_cursor_visible === 0 ? 'transparent' : ''; }
                content = String(!!el);
                break;
            case 2: // setCursorPosition
                var target = document.elementFromPoint(cssX(jv_location_x), cssY(jv_location_y));
                if (target) { target.focus(); }
                content = String(!!target);
                break;
            case 3: // setSelected
                if (el && el.setSelectionRange) { el.setSelectionRange(jv_selection_start, jv_selection_end); }
                content = String(!!el);
                break;
            case 4: // scrollToByOffset
                window.scrollTo(0, jv_scroll_offset / ratio);
                content = 'true';
                break;
            case 5: // getOffsetForPosition
                var range = document.caretRangeFromPoint(cssX(jv_offset_x), cssY(jv_offset_y));
                content = String(range ? range.startOffset : -1);
                break;
            case 6: // scrollByOffset
                window.scrollBy(0, jv_scroll_by_offset / ratio);
                content = 'true';
                break;
            case 8: // checkAvailable
                content = String(!!el && (el.tagName === 'INPUT' || el.tagName === 'TEXTAREA' || el.isContentEditable === true));
                break;
        }
    } catch (e) {
        content = 'exception ' + e.message;
    }
    return jv_action + '_' + content;
})();
