// 替身伺服器（stubs/StubServer.java）的範例網頁資源：經由 /api 代理呼叫遠端 API，顯示其回應
fetch('/api/demo/echo?from=index', { method: 'POST', body: '{"hello":"world"}' })
    .then(function (response) { return response.text(); })
    .then(function (text) { document.getElementById('api').textContent = text; });
