// Stand-in for the page's Socket.IO backend, which can't be had here: a relay on the socket.io package.
// Each `bridgeEvent` a client emits goes to every other connected client, unchanged, so a request from one
// device reaches another and its `response` comes back with the same requestId.
// Listens on 127.0.0.1 at SOCKET_PORT (default 3000).
const http = require("http");
const { Server } = require("socket.io");

const port = Number(process.env.SOCKET_PORT || 3000);
const server = http.createServer();
const io = new Server(server, { cors: { origin: "*" } });

io.on("connection", (socket) => {
  socket.on("bridgeEvent", (msg) => socket.broadcast.emit("bridgeEvent", msg));
});

server.listen(port, "127.0.0.1", () => console.log(`socket stub listening on 127.0.0.1:${port}`));
