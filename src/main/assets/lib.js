// Sends a message to the app as a console line of the form ${store:NAME}:PAYLOAD.
function storeMessage(name, payload) {
    console.log('${store:' + name + '}:' + payload);
}
