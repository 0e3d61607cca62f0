(function () {
    var csrf = document.querySelector("input[name='_csrf']");
    if (csrf) storeMessage('token', csrf.value);
})();
