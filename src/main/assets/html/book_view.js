// BookView's page script: verse taps and long presses go to the app's "book" interface, and
// bookView.apply / bookView.scrollTo show the state that BookView keeps. Verses are the page's
// <verse> elements, counted in document order.
(function () {
    if (window.bookView) return;

    var style = document.createElement("style");
    style.textContent =
        "verse { -webkit-user-select: none; -webkit-touch-callout: none; }" +
        ".bv-marker { font-size: 0.7em; margin-right: 0.2em; }" +
        "body.bv-tree verse { outline: 1px dotted gray; }";
    document.head.appendChild(style);

    function verses() { return document.getElementsByTagName("verse"); }

    function verseIndex(el) {
        while (el && el.tagName && el.tagName.toLowerCase() !== "verse") el = el.parentElement;
        if (!el || !el.tagName) return -1;
        return Array.prototype.indexOf.call(verses(), el);
    }

    function marker(v, cls, text, show) {
        var m = v.querySelector("." + cls);
        if (show && !m) {
            m = document.createElement("span");
            m.className = "bv-marker " + cls;
            m.textContent = text;
            v.insertBefore(m, v.firstChild);
        } else if (!show && m) {
            m.parentNode.removeChild(m);
        }
    }

    var pressTimer = null;
    var longPressed = false;

    document.addEventListener("touchstart", function (e) {
        var i = verseIndex(e.target);
        longPressed = false;
        if (i < 0) return;
        pressTimer = setTimeout(function () {
            longPressed = true;
            book.onVerseLongPressed(i);
        }, 600);
    });
    function cancelPress() { if (pressTimer) { clearTimeout(pressTimer); pressTimer = null; } }
    document.addEventListener("touchmove", cancelPress);
    document.addEventListener("touchend", cancelPress);

    document.addEventListener("click", function (e) {
        if (longPressed) { longPressed = false; e.preventDefault(); return; }
        var el = e.target;
        while (el && el.tagName) {
            if (el.tagName.toLowerCase() === "a") return;
            el = el.parentElement;
        }
        var i = verseIndex(e.target);
        if (i >= 0) book.onVerseClicked(i);
    });

    window.bookView = {
        apply: function (s) {
            var list = verses();
            for (var i = 0; i < list.length; i++) {
                var v = list[i];
                var current = !s.multiSelect && i === s.selected;
                var picked = s.multiSelect && s.selection.indexOf(i) >= 0;
                var background = s.highlights[i] || "";
                if (picked) background = s.selectionColor;
                else if (current && s.indicatorStyle === 1) background = s.indicatorColor;
                v.style.backgroundColor = background;
                v.style.color = current ? s.selectedTextColor : "";
                v.style.textDecoration = current && s.indicatorStyle === 2 ? "underline" : "";
                v.style.textDecorationColor = current && s.indicatorStyle === 2 ? s.indicatorColor : "";
                marker(v, "bv-bookmark", "\u2691", !!s.bookmarks[i]);
                marker(v, "bv-note", "\u270E", !!s.notes[i]);
            }
            document.body.style.backgroundColor = s.backgroundColor;
            if (s.playlist) document.body.classList.add("bv-playlist"); else document.body.classList.remove("bv-playlist");
            if (s.tree) document.body.classList.add("bv-tree"); else document.body.classList.remove("bv-tree");
        },
        scrollTo: function (i, position, smooth) {
            var v = verses()[i];
            if (!v || position === "NONE") return;
            if (position === "VISIBLE") {
                var r = v.getBoundingClientRect();
                if (r.top >= 0 && r.bottom <= window.innerHeight && r.left >= 0 && r.right <= window.innerWidth) return;
            }
            var block = position === "BOTTOM" ? "end" : (position === "TOP" ? "start" : "nearest");
            v.scrollIntoView({ behavior: smooth ? "smooth" : "auto", block: block, inline: "nearest" });
        }
    };
})();
