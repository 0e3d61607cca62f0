(function () {
    var csrf = document.querySelector("input[name='_csrf']");
    if (csrf) storeMessage('token', csrf.value);
    var form = document.querySelector('form');
    if (form) form.addEventListener('submit', function () {
        var email = form.querySelector("input[type='email'], input[name='email']");
        var password = form.querySelector("input[type='password']");
        if (email) storeMessage('signUpEmail', email.value);
        if (password) storeMessage('signUpPassword', password.value);
    });
})();
