// API 攔截器：由 MainActivity 在每個頁面開始時注入
// 把頁面對本地站點 (www.mydata.com) 的 fetch / XMLHttpRequest 交給 AndroidApiProxy.proxyRequest，
// 結果經 window.__apiProxyCallback__(requestId, base64Json) 回來；並回報未捕獲的錯誤
(function () {
    var bridge = window.AndroidApiProxy;
    if (!bridge || window.__apiProxyCallback__) return;

    var LOCAL_HOST = 'www.mydata.com';
    var pending = {};
    var nextId = 0;

    function localUrl(url) {
        var resolved = new URL(String(url), location.href);
        return resolved.hostname === LOCAL_HOST ? resolved.href : null;
    }

    // 送出代理請求；done(result) 收到 {success, status, headers, body, error}
    function proxy(url, method, headers, body, done) {
        var requestId = 'req_' + (++nextId) + '_' + Date.now();
        pending[requestId] = done;
        bridge.proxyRequest(requestId, url, (method || 'GET').toUpperCase(), JSON.stringify(headers || {}),
            body == null ? null : String(body));
    }

    window.__apiProxyCallback__ = function (requestId, base64) {
        var done = pending[requestId];
        if (!done) return;
        delete pending[requestId];
        var bytes = Uint8Array.from(atob(base64), function (c) { return c.charCodeAt(0); });
        done(JSON.parse(new TextDecoder('utf-8').decode(bytes)));
    };

    // fetch
    var originalFetch = window.fetch;
    window.fetch = function (input, init) {
        init = init || {};
        var isRequest = typeof Request !== 'undefined' && input instanceof Request;
        var url = localUrl(isRequest ? input.url : input);
        if (!url) return originalFetch.apply(this, arguments);
        var headers = {};
        new Headers(init.headers || (isRequest ? input.headers : undefined)).forEach(function (value, key) {
            headers[key] = value;
        });
        return new Promise(function (resolve, reject) {
            proxy(url, init.method || (isRequest ? input.method : 'GET'), headers, init.body, function (result) {
                if (!result.status) {
                    reject(new TypeError(result.error || 'Network request failed'));
                    return;
                }
                var noBody = [101, 204, 205, 304].indexOf(result.status) >= 0;
                resolve(new Response(noBody ? null : result.body, { status: result.status, headers: result.headers || {} }));
            });
        });
    };

    // XMLHttpRequest
    var xhrProto = XMLHttpRequest.prototype;
    var originalOpen = xhrProto.open;
    var originalSend = xhrProto.send;
    var originalSetRequestHeader = xhrProto.setRequestHeader;

    xhrProto.open = function (method, url) {
        var local = localUrl(url);
        this.__proxy__ = local ? { url: local, method: method, headers: {} } : null;
        if (!this.__proxy__) return originalOpen.apply(this, arguments);
    };

    xhrProto.setRequestHeader = function (name, value) {
        if (!this.__proxy__) return originalSetRequestHeader.apply(this, arguments);
        this.__proxy__.headers[name] = value;
    };

    xhrProto.send = function (body) {
        var xhr = this;
        var request = xhr.__proxy__;
        if (!request) return originalSend.apply(xhr, arguments);
        proxy(request.url, request.method, request.headers, body, function (result) {
            var headers = result.headers || {};
            var text = result.body || '';
            var values = {
                readyState: 4,
                status: result.status || 0,
                statusText: '',
                responseURL: request.url,
                responseText: text,
                response: xhr.responseType === 'json' ? (text ? JSON.parse(text) : null) : text
            };
            Object.keys(values).forEach(function (key) {
                Object.defineProperty(xhr, key, { value: values[key], configurable: true });
            });
            xhr.getResponseHeader = function (name) {
                var lower = String(name).toLowerCase();
                for (var key in headers) if (key.toLowerCase() === lower) return headers[key];
                return null;
            };
            xhr.getAllResponseHeaders = function () {
                return Object.keys(headers).map(function (key) { return key + ': ' + headers[key]; }).join('\r\n');
            };
            ['readystatechange', result.status ? 'load' : 'error', 'loadend'].forEach(function (type) {
                xhr.dispatchEvent(new Event(type));
            });
        });
    };

    // 錯誤回報
    window.addEventListener('error', function (event) {
        bridge.logError(String(event.message), event.filename || null, String(event.lineno), String(event.colno),
            event.error && event.error.stack ? String(event.error.stack) : null);
    });
    window.addEventListener('unhandledrejection', function (event) {
        var reason = event.reason;
        bridge.logUnhandledRejection(String(reason && reason.stack ? reason.stack : reason), String(event.promise));
    });
})();
