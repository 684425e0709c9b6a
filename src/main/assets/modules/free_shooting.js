/*
 * Free shooting (FR): every shot counts as an attempt and each make scores. The clock counts up,
 * or down from params.timeLimit (seconds) when the module sets one; params.maxAttempts ends the
 * game after that many attempts. Otherwise the game runs until the player ends it.
 */

function gameInit(settings, callback) {
    setupGame(settings, {
        onShot: function (shot) {
            log('shot ' + shot.uuid + (shot.make ? ' made' : ' missed') + ', ' + scoreboard.makes + '/' + scoreboard.shots);
        }
    });
    callback(true);
}
