(function () {
    function hex(rgb) {
        var c = (rgb.match(/\d+/g) || []).slice(0, 3);
        return c.length < 3 ? null : '#' + c.map(function (v) { return ('0' + (+v).toString(16)).slice(-2); }).join('');
    }
    var csrf = document.querySelector("input[name='_csrf']");
    if (csrf) storeMessage('token', csrf.value);
    var header = document.querySelector('header');
    if (header) {
        var css = getComputedStyle(header), style = {};
        if (hex(css.backgroundColor)) style.navigationBarBackgroundColor = hex(css.backgroundColor);
        if (hex(css.color)) style.navigationBarTextColor = hex(css.color);
        storeMessage('style', JSON.stringify({style: style}));
    }
    var menu = Array.prototype.map.call(document.querySelectorAll('nav'), function (nav) {
        return {name: nav.getAttribute('aria-label') || '', items: Array.prototype.map.call(nav.querySelectorAll('a'),
            function (a) { return {name: a.textContent.trim(), url: a.getAttribute('href') || ''}; })};
    });
    if (menu.length) storeMessage('menu', JSON.stringify({menu: menu}));
    var user = document.querySelector('.user-name');
    if (user) storeMessage('userName', user.textContent.trim());
})();
